/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /personalSex.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 修改性别
 */
public class PersonalSexRequest extends BaseRequest {

    public PersonalSexRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/personalSex");
    }
}
