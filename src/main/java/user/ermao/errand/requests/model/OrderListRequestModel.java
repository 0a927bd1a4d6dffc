/*
 * Builds the body for a page of the order list: token and page always, and order_status unless it
 * is -1.
 */
package user.ermao.errand.requests.model;

public class OrderListRequestModel extends BaseRequestModel {

    public String token;
    public int page;
    public int order_status;

    @Override
    public String addToJSONObject() {

        StringBuilder sb = new StringBuilder();

        sb.append("token="+token);
        sb.append("&page="+page);
        // order_status starts at 0 like any int field, so it must be set to -1 to be omitted; for
        // example page 2 with -1 gives "token=abc&page=2".
        if (order_status!=-1)
            sb.append("&order_status="+order_status);

        return sb.toString();
    }
}
