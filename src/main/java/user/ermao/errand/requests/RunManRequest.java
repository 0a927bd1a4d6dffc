/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the path /runMan.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 附近跑男数量
 */
public class RunManRequest extends BaseRequest {

    public RunManRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/runMan");
    }
}
