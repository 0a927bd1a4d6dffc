/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /couponMine.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 我的优惠券
 */
public class CouponMineRequest extends BaseRequest {

    public CouponMineRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/couponMine");
    }
}
