/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /modifyPsd.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 忘记密码/修改密码
 */
public class ModifyPsdRequest extends BaseRequest {

    public ModifyPsdRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/modifyPsd");
    }
}
