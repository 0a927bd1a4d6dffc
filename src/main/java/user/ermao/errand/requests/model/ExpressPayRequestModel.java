/*
 * Builds the payment body for an order: token, ot_number, the int pay_type (0 unless set) and
 * pay_money, always in that order.
 */
package user.ermao.errand.requests.model;

public class ExpressPayRequestModel extends BaseRequestModel {

    public String token;
    public String ot_number;
    public int pay_type;
    public String pay_money;

    @Override
    public String addToJSONObject() {

        String param = "token="+token
                +"&ot_number="+ot_number
                +"&pay_type="+pay_type
                +"&pay_money="+pay_money;

        return param;

    }
}
