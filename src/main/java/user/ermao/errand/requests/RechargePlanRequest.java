/*
 * Wraps the given model in a BaseRequest aimed at Constants.SERVER_URL plus the fixed path
 * /rechargePlan.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Constants;

/**
 * 充值金额方案
 */
public class RechargePlanRequest extends BaseRequest {

    public RechargePlanRequest(BaseRequestModel model) {
        super(model);
        setUrl(Constants.SERVER_URL + "/rechargePlan");
    }
}
