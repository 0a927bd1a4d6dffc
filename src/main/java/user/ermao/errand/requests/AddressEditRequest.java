/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /addressEdit.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 新增、修改地址（含收藏/取消收藏）
 */
public class AddressEditRequest extends BaseRequest {

    public AddressEditRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/addressEdit");
    }
}
