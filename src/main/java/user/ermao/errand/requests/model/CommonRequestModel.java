/*
 * Body holding only the token, for calls that need no other parameter.
 */
package user.ermao.errand.requests.model;

public class CommonRequestModel extends BaseRequestModel {

    public String token;

    @Override
    public String addToJSONObject() {

        String param = "token="+token;

        return param;
    }
}
