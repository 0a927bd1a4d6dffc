/*
 * Builds "token=...&va_type=..."; both keys are always sent, and a null value gives the text null.
 */
package user.ermao.errand.requests.model;

public class AddressQueryRequestModel extends BaseRequestModel {

    public String token;
    public String va_type;

    @Override
    public String addToJSONObject() {

        String param = "token="+token+"&va_type="+va_type;

        return param;
    }
}
