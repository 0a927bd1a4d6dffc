/*
 * Builds "gi_type=...&token=..."; gi_type is an int and is sent as 0 when unset.
 */
package user.ermao.errand.requests.model;

public class GetGoodsRequestModel extends BaseRequestModel {

    public int gi_type;
    public String token;

    @Override
    public String addToJSONObject() {

        String param = "gi_type="+gi_type+"&token="+token;

        return param;
    }
}
