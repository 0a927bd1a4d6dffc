/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /commentOrder.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 评价订单
 */
public class CommentOrderRequest extends BaseRequest {

    public CommentOrderRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/commentOrder");
    }
}
