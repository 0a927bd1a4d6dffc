/*
 * Builds the password-login body "vi_mobile=...&vi_pwd=...", with both values appended as given.
 */
package user.ermao.errand.requests.model;

public class LoginRequestModel extends BaseRequestModel {

    public String vi_mobile;
    public String vi_pwd;

    /**
     * 登陆
     * */

    @Override
    public String addToJSONObject() {

        String param = "vi_mobile="+vi_mobile+"&vi_pwd="+vi_pwd;

        return param;
    }
}
