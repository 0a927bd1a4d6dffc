/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /couponPlan.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 可领取的优惠券方案
 */
public class CouponPlanRequest extends BaseRequest {

    public CouponPlanRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/couponPlan");
    }
}
