/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /expressPay.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 订单加小费（支付）
 */
public class ExpressPayRequest extends BaseRequest {

    public ExpressPayRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/expressPay");
    }
}
