/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /orderList.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 订单列表
 */
public class OrderListRequest extends BaseRequest {

    public OrderListRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/orderList");
    }
}
