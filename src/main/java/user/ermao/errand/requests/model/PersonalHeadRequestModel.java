/*
 * Builds "vi_img=...&token=..." for updating the avatar; vi_img is appended as given.
 */
package user.ermao.errand.requests.model;

public class PersonalHeadRequestModel extends BaseRequestModel {

    public String vi_img;

    /*登陆后的token*/
    public String token;

    @Override
    public String addToJSONObject() {

        String param = "vi_img="+vi_img+"&token="+token;

        return param;
    }
}
