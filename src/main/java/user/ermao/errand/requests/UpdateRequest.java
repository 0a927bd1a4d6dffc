/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the path /update.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 检查版本更新
 */
public class UpdateRequest extends BaseRequest {

    public UpdateRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/update");
    }
}
