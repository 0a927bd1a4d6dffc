/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /couponSahre.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 分享到朋友圈后领取优惠券
 */
public class CouponSahreRequest extends BaseRequest {

    public CouponSahreRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/couponSahre");
    }
}
