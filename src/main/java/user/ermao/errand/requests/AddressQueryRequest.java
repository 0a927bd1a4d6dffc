/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /addressQuery.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 查询地址列表
 */
public class AddressQueryRequest extends BaseRequest {

    public AddressQueryRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/addressQuery");
    }
}
