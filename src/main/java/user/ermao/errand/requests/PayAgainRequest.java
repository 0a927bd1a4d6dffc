/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /payAgain.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 待支付订单重新支付
 */
public class PayAgainRequest extends BaseRequest {

    public PayAgainRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/payAgain");
    }
}
