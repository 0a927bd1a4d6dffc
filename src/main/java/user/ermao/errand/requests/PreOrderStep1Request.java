/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /preOrderStep1.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 下单第一步（计算价格）
 */
public class PreOrderStep1Request extends BaseRequest {

    public PreOrderStep1Request(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/preOrderStep1");
    }
}
