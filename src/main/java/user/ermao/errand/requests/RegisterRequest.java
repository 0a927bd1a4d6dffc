/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the path /register.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 注册
 */
public class RegisterRequest extends BaseRequest {

    public RegisterRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/register");
    }
}
