/*
 * Builds the form body for binding a mobile number to an openid. Three fields are always sent, and
 * three profile fields are sent only when Helpers.isEmpty reports them non-empty.
 */
package user.ermao.errand.requests;

import android.net.Uri;

import user.ermao.errand.requests.model.BaseRequestModel;
import user.ermao.errand.utils.Helpers;

public class BindPhoneRequestModel extends BaseRequestModel {

    public String openid;
    public String vi_mobile;
    public String check_code;

    //非必填
    public String nickname;
    public String sex;
    public String headimgurl;

    @Override
    public String addToJSONObject() {

        StringBuilder sb = new StringBuilder();

        sb.append("openid=" + openid);
        sb.append("&vi_mobile=" + vi_mobile);
        sb.append("&check_code=" + check_code);

        if (!Helpers.isEmpty(nickname)) {
            // Only nickname goes through Uri.encode, so a nickname with spaces or Chinese
            // characters is percent-encoded, while sex and headimgurl are appended as given.
            sb.append("&nickname=" + Uri.encode(nickname));
        }
        if (!Helpers.isEmpty(sex)) {
            sb.append("&sex=" + sex);
        }
        if (!Helpers.isEmpty(headimgurl)) {
            sb.append("&headimgurl=" + headimgurl);
        }

        return sb.toString();

    }
}
