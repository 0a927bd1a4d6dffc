/*
 * Builds the body "code=<value>" from a single code field.
 */
package user.ermao.errand.requests.model;

public class LoginWechatRequestModel extends BaseRequestModel{

    public String code;

    @Override
    public String addToJSONObject() {

        String param = "code="+code;

        return param;
    }
}
