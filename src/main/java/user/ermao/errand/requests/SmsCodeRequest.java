/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the path /smsCode.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 发送短信验证码
 */
public class SmsCodeRequest extends BaseRequest {

    public SmsCodeRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/smsCode");
    }
}
