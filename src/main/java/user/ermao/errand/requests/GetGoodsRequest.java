/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the path /getGoods.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 获取物品类型
 */
public class GetGoodsRequest extends BaseRequest {

    public GetGoodsRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/getGoods");
    }
}
