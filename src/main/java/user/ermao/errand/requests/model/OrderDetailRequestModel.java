/*
 * Builds "token=...&ot_number=..." to name the order to fetch; both keys are always sent.
 */
package user.ermao.errand.requests.model;

public class OrderDetailRequestModel extends BaseRequestModel {

    public String token;
    public String ot_number;

    @Override
    public String addToJSONObject() {

        String param = "token="+token
                +"&ot_number="+ot_number;

        return param;

    }
}
