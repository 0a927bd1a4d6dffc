/*
 * Builds the body for listing the user's coupons. vc_status and token are always sent, and vc_type
 * is added unless it equals -1.
 */
package user.ermao.errand.requests.model;

public class CouponMineRequestModel extends BaseRequestModel {

    public int vc_status;
    public String token;
    /*为-1时不传*/
    public int vc_type;

    @Override
    public String addToJSONObject() {

        StringBuilder sb = new StringBuilder();
        sb.append("vc_status="+ vc_status);
        sb.append("&token="+token);
        // Because an int field starts at 0, the caller must set vc_type to -1 explicitly to leave
        // it out; 0 is sent.
        if (vc_type!=-1)
        sb.append("&vc_type="+vc_type);

        return sb.toString();
    }
}
