/*
 * Wraps the given model in a BaseRequest whose URL is Constants.SERVER_URL with the path
 * /checkSmsCode appended.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 校验短信验证码（换手机号前，返回临时令牌）
 */
public class CheckSmsCodeRequest extends BaseRequest {

    public CheckSmsCodeRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/checkSmsCode");
    }
}
