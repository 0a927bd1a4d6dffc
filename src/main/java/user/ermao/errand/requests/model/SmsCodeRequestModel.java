/*
 * Builds "vi_mobile=...&is_check=..."; is_check is sent as "nocheck" unless the caller changes it.
 */
package user.ermao.errand.requests.model;

public class SmsCodeRequestModel extends BaseRequestModel {

    public String vi_mobile;
    public String is_check = "nocheck";

    @Override
    public String addToJSONObject() {

        String param = "vi_mobile="+vi_mobile+"&is_check="+is_check;

        return param;
    }
}
