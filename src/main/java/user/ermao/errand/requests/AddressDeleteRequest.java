/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /addressDelete.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 删除地址
 */
public class AddressDeleteRequest extends BaseRequest {

    public AddressDeleteRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/addressDelete");
    }
}
