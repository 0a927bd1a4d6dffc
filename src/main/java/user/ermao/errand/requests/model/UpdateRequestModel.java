/*
 * Both fields are private and fixed at 0, so the body is always "app_type=0&user_type=0".
 */
package user.ermao.errand.requests.model;

public class UpdateRequestModel extends BaseRequestModel {

    private int app_type = 0;
    private int user_type = 0;

    @Override
    public String addToJSONObject() {

        String param = "app_type="+app_type+"&user_type="+user_type;

        return param;
    }
}
