/*
 * Builds the form body for editing an address. Seven fields are always appended in a fixed order,
 * and a null one appears as the text null. The contact name and mobile follow at the end only when
 * Helpers.isEmpty reports them non-empty, so leaving either unset drops that key from the body.
 */
package user.ermao.errand.requests.model;

import user.ermao.errand.utils.Helpers;

public class AddressEditRequestModel extends BaseRequestModel {

    public String va_id;
    public String va_adr;
    public String va_adr_details;
    public String va_man;
    public String va_mobile;
    public String va_type;
    public String va_lat;
    public String va_lng;
    public String token;

    @Override
    public String addToJSONObject() {

        StringBuilder sb = new StringBuilder();

        sb.append("va_id="+va_id);
        sb.append("&va_adr="+va_adr);
        sb.append("&token="+token);
        sb.append("&va_adr_details="+va_adr_details);
        sb.append("&va_type="+va_type);
        sb.append("&va_lat="+va_lat);
        sb.append("&va_lng="+va_lng);

        if (!Helpers.isEmpty(va_man)) {
            sb.append("&va_man="+va_man);
        }
        if (!Helpers.isEmpty(va_mobile)) {
            sb.append("&va_mobile="+va_mobile);
        }

        return sb.toString();
    }
}
