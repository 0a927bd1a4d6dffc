/*
 * Plain data holder for the fields of a pre-submitted order: start and end contacts, addresses and
 * coordinates, timing and payment choices. temp_key shares its name with PreOrderResult and
 * PriceDetailBean, and vc_id with CouponMineBean; only date_type and pay_type are ints.
 */
package user.ermao.errand.bean;

/**
 * 预提交订单的Bean
 * */
public class PreOrderBean {

    public String gi_id;
    public String start_man;
    public String start_mobile;
    public String start_adr;
    public String start_lat;
    public String start_lng;
    public String end_man;
    public String end_mobile;
    public String end_adr;
    public String end_lat;
    public String end_lng;
    public int date_type;
    public String service_time;
    public String queue_hour;
    public String queue_minute;
    public String temp_key;
    public String vc_id;
    public int pay_type;
    public String order_remark;
    public String express_money;
}
