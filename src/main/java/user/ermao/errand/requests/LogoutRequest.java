/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the path /logout.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 退出登录
 */
public class LogoutRequest extends BaseRequest {

    public LogoutRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/logout");
    }
}
