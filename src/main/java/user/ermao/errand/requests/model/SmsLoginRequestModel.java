/*
 * Builds the SMS-code login body "vi_mobile=...&check_code=...", with both values appended as
 * given.
 */
package user.ermao.errand.requests.model;

public class SmsLoginRequestModel extends BaseRequestModel {

    public String vi_mobile;
    public String check_code;

    /**
     * 登陆
     * */

    @Override
    public String addToJSONObject() {

        String param = "vi_mobile="+vi_mobile+"&check_code="+check_code;

        return param;
    }
}
