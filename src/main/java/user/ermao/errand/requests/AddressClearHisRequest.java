/*
 * Wraps the given model in a BaseRequest whose URL is Constants.SERVER_URL with the path
 * /addressClearHis appended.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 清空地址历史记录
 */
public class AddressClearHisRequest extends BaseRequest {

    public AddressClearHisRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/addressClearHis");
    }
}
