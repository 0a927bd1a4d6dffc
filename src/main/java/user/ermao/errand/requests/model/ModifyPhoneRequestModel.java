/*
 * Builds the body for changing the phone number. All four keys, token, temp_token, vi_mobile and
 * check_code, are always sent in that order; a null one gives the text null.
 */
package user.ermao.errand.requests.model;

public class ModifyPhoneRequestModel extends BaseRequestModel {

    public String token;
    public String temp_token;
    public String vi_mobile;
    public String check_code;

    @Override
    public String addToJSONObject() {

        String param = "token="+token
                +"&temp_token="+temp_token
                +"&vi_mobile="+vi_mobile
                +"&check_code="+check_code;

        return param;
    }
}
