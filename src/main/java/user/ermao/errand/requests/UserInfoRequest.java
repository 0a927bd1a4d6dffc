/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the path /userInfo.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 获取用户信息
 */
public class UserInfoRequest extends BaseRequest {

    public UserInfoRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/userInfo");
    }
}
