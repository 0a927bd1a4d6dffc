/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /smsLogin.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 手机号验证码登录
 */
public class SmsLoginRequest extends BaseRequest {

    public SmsLoginRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/smsLogin");
    }
}
