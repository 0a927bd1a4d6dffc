/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /refreshToken.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 刷新令牌
 */
public class RefreshTokenRequest extends BaseRequest {

    public RefreshTokenRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/refreshToken");
    }
}
