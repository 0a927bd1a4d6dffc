/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /personalHead.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 修改头像
 */
public class PersonalHeadRequest extends BaseRequest {

    public PersonalHeadRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/personalHead");
    }
}
