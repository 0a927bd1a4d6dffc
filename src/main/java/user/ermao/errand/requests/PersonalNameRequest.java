/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /personalName.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 修改昵称
 */
public class PersonalNameRequest extends BaseRequest {

    public PersonalNameRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/personalName");
    }
}
