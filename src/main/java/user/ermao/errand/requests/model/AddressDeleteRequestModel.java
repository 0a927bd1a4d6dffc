/*
 * Builds "va_id=7&token=abc"-style bodies; va_id is an int, so it is 0 when unset.
 */
package user.ermao.errand.requests.model;

public class AddressDeleteRequestModel extends BaseRequestModel {


    public int va_id;
    public String token;

    @Override
    public String addToJSONObject() {

        String param = "va_id="+va_id+"&token="+token;

        return param;
    }
}
