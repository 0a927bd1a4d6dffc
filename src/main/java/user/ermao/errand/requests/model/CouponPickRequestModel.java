/*
 * Builds "ct_id=...&token=..." with both keys always present.
 */
package user.ermao.errand.requests.model;

public class CouponPickRequestModel extends BaseRequestModel {


    public String ct_id;

    public String token;

    @Override
    public String addToJSONObject() {
        String param = "ct_id="+ct_id+"&token="+token;
        return param;
    }
}
