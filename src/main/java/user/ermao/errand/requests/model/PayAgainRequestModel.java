/*
 * Builds the body for paying an order again: the int pay_type (0 unless set), token and ot_number,
 * always in that order.
 */
package user.ermao.errand.requests.model;

public class PayAgainRequestModel extends BaseRequestModel {

    public int pay_type;
    public String token;
    public String ot_number;

    @Override
    public String addToJSONObject() {

        String param = "pay_type="+pay_type
                +"&token="+token
                +"&ot_number="+ot_number;

        return param;
    }
}
