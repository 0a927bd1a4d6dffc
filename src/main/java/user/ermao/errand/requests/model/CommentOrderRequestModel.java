/*
 * Builds the body for rating an order. The four keys are always sent in order; score is an int, so
 * it is 0 unless set, and content is appended as given.
 */
package user.ermao.errand.requests.model;

public class CommentOrderRequestModel extends BaseRequestModel {

    /*订单ID*/
    public String ot_number;
    /*评价星星*/
    public int score;
    /*评价内容*/
    public String content;

    public String token;

    @Override
    public String addToJSONObject() {

        String param = "ot_number=" + ot_number
                + "&score=" + score
                + "&content=" + content
                + "&token=" + token;

        return param;
    }
}
