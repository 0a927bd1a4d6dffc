/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /couponPick.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 领取优惠券
 */
public class CouponPickRequest extends BaseRequest {

    public CouponPickRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/couponPick");
    }
}
