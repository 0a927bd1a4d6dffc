/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /loginWechat.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 微信登录
 */
public class LoginWechatRequest extends BaseRequest {

    public LoginWechatRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/loginWechat");
    }
}
