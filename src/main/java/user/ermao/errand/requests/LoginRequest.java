/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the path /login.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 手机号密码登录
 */
public class LoginRequest extends BaseRequest {

    public LoginRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/login");
    }
}
