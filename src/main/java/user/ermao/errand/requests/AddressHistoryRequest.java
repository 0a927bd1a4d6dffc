/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /addressHistory.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 查询地址历史记录
 */
public class AddressHistoryRequest extends BaseRequest {

    public AddressHistoryRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/addressHistory");
    }
}
