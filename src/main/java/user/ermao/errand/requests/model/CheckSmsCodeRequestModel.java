/*
 * Builds "check_code=...&token=..."; both keys are always present, whether or not they are set.
 */
package user.ermao.errand.requests.model;

public class CheckSmsCodeRequestModel extends BaseRequestModel {

    public String check_code;
    public String token;

    @Override
    public String addToJSONObject() {

        String param = "check_code="+check_code+"&token="+token;

        return param;
    }
}
