/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /preOrderStep2.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 下单第二步（支付）
 */
public class PreOrderStep2Request extends BaseRequest {

    public PreOrderStep2Request(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/preOrderStep2");
    }
}
