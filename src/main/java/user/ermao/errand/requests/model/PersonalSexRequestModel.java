/*
 * Builds "vi_sex=...&token=..."; vi_sex is an int, so it is sent as 0 when unset.
 */
package user.ermao.errand.requests.model;

public class PersonalSexRequestModel extends BaseRequestModel {

    public int vi_sex;

    /*登陆后的token*/
    public String token;

    @Override
    public String addToJSONObject() {

        String param = "vi_sex="+vi_sex+"&token="+token;

        return param;
    }
}
