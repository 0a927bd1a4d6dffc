/*
 * Plain data holder for a coupon entry, with only public String fields.
 */
package user.ermao.errand.bean;

/**
 * 我的优惠券Bean
 */
public class CouponMineBean {

    public String ct_type;
    public String ct_money;
    public String ct_start_date;
    public String ct_end_date;
    public String ct_name;
    public String ct_code;
    public String vc_id;
}
