/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /orderDetail.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 订单详情
 */
public class OrderDetailRequest extends BaseRequest {

    public OrderDetailRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/orderDetail");
    }
}
