/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /modifyPhone.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 修改手机号
 */
public class ModifyPhoneRequest extends BaseRequest {

    public ModifyPhoneRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/modifyPhone");
    }
}
