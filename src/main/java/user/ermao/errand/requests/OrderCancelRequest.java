/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /orderCancel.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 取消订单
 */
public class OrderCancelRequest extends BaseRequest {

    public OrderCancelRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/orderCancel");
    }
}
