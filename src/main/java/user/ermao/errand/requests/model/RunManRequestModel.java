/*
 * Builds "token=...&lat=...&lng=..."; the doubles use Java's default text form, so unset
 * coordinates are sent as 0.0.
 */
package user.ermao.errand.requests.model;

public class RunManRequestModel extends BaseRequestModel {

    public String token;
    public double lat;
    public double lng;

    @Override
    public String addToJSONObject() {

        String param = "token=" + token
                +"&lat="+lat
                +"&lng="+lng;

        return param;
    }
}
