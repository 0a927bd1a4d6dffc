/*
 * Builds the body for the first step of placing an order. token, gi_id, date_type and the end
 * coordinates are always appended, in that order. express_money, service_time, the start
 * coordinates, the queue time and vc_id follow only when Helpers.isEmpty reports them non-empty,
 * so any of them can be dropped by leaving it null or empty. date_type is an int and is sent as 0
 * unless set.
 */
package user.ermao.errand.requests.model;

import user.ermao.errand.utils.Helpers;

public class PreOrderStep1RequestModel extends BaseRequestModel {

    public String token;
    public String gi_id;
    public String end_lat;
    public String end_lng;
    public String start_lat;
    public String start_lng;
    public String express_money;
    public int date_type;
    public String service_time;
    public String queue_hour;
    public String queue_minute;
    public String vc_id;

    @Override
    public String addToJSONObject() {

        StringBuilder sb = new StringBuilder();

        sb.append("token="+token);
        sb.append("&gi_id="+gi_id);
        sb.append("&date_type="+date_type);
        sb.append("&end_lat="+end_lat);
        sb.append("&end_lng="+end_lng);

        // Each optional key is tested on its own, so for example only start_lat being set gives
        // "...&start_lat=..." without start_lng.
        if (!Helpers.isEmpty(express_money)) {
            sb.append("&express_money="+express_money);
        }
        if (!Helpers.isEmpty(service_time)) {
            sb.append("&service_time="+service_time);
        }
        if (!Helpers.isEmpty(start_lat)) {
            sb.append("&start_lat="+start_lat);
        }
        if (!Helpers.isEmpty(start_lng)) {
            sb.append("&start_lng="+start_lng);
        }
        if (!Helpers.isEmpty(queue_hour)) {
            sb.append("&queue_hour="+queue_hour);
        }
        if (!Helpers.isEmpty(queue_minute)) {
            sb.append("&queue_minute="+queue_minute);
        }
        if (!Helpers.isEmpty(vc_id)) {
            sb.append("&vc_id="+vc_id);
        }

        return sb.toString();
    }
}
