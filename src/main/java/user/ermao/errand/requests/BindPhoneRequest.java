/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /bindPhone.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 微信登录后绑定手机号
 */
public class BindPhoneRequest extends BaseRequest {

    public BindPhoneRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/bindPhone");
    }
}
