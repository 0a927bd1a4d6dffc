/*
 * Builds "vrs_id=...&money=...&type=...&token=..."; all four keys are always present, and null
 * values give the text null.
 */
package user.ermao.errand.requests.model;

public class PayRechargeRequestModel extends BaseRequestModel {

    public String vrs_id;
    public String money;
    public String type;
    public String token;

    @Override
    public String addToJSONObject() {

        String param = "vrs_id="+vrs_id+"&money="+money+"&type="+type+"&token="+token;

        return param;
    }
}
