/*
 * Builds "vi_mobile=...&vi_pwd=...&check_code=..." for registration; all three keys are always
 * present.
 */
package user.ermao.errand.requests.model;

public class RegisterRequestModel extends BaseRequestModel {

    public String vi_mobile;
    public String vi_pwd;
    public String check_code;

    @Override
    public String addToJSONObject() {

        String param = "vi_mobile="+vi_mobile+"&vi_pwd="+vi_pwd+"&check_code="+check_code;

        return param;
    }
}
