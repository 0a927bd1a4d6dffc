/*
 * Builds the body for the second step of placing an order, keyed by temp_key. token, temp_key, the
 * end mobile and address, and pay_type are always sent. The end contact name, the start contact
 * name, mobile and address, and the remark are added only when Helpers.isEmpty reports them
 * non-empty.
 */
package user.ermao.errand.requests.model;

import user.ermao.errand.utils.Helpers;

public class PreOrderStep2RequestModel extends BaseRequestModel {

    public String token;
    public String temp_key;
    public String end_man;
    public String end_mobile;
    public String end_adr;
    public String start_man;
    public String start_mobile;
    public String start_adr;
    public int pay_type;
    public String order_remark;

    @Override
    public String addToJSONObject() {

        StringBuilder sb = new StringBuilder();

        sb.append("token="+token);
        sb.append("&temp_key="+temp_key);
        sb.append("&end_mobile="+end_mobile);
        sb.append("&end_adr="+end_adr);
        sb.append("&pay_type="+pay_type);

        // The optional keys come after the required ones, in this order; each one that is empty is
        // simply left out, and the others keep their order.
        if (!Helpers.isEmpty(end_man)) {
            sb.append("&end_man="+end_man);
        }
        if (!Helpers.isEmpty(start_man)) {
            sb.append("&start_man="+start_man);
        }
        if (!Helpers.isEmpty(start_mobile)) {
            sb.append("&start_mobile="+start_mobile);
        }
        if (!Helpers.isEmpty(start_adr)) {
            sb.append("&start_adr="+start_adr);
        }
        if (!Helpers.isEmpty(order_remark)) {
            sb.append("&order_remark="+order_remark);
        }

        return sb.toString();
    }
}
