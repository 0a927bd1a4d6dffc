/*
 * Builds "vi_name=...&token=..." for updating the display name; vi_name is appended as given.
 */
package user.ermao.errand.requests.model;

public class PersonalNameRequestModel extends BaseRequestModel {

    public String vi_name;

    /*登陆后的token*/
    public String token;

    @Override
    public String addToJSONObject() {

        String param = "vi_name="+vi_name+"&token="+token;

        return param;
    }
}
