/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /payRecharge.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 充值支付
 */
public class PayRechargeRequest extends BaseRequest {

    public PayRechargeRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/payRecharge");
    }
}
