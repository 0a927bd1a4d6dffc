/*
 * Plain data holder for a coupon offer; all fields are Strings except is_take, an int.
 */
package user.ermao.errand.bean;

/**
 * 计划优惠券Bean
 */
public class CouponPlanBean {

    public String ct_type;
    public String ct_money;
    public String ct_start_date;
    public String ct_end_date;
    public String ct_name;
    public String ct_code;
    public int is_take;
    public String ct_remark;
    public String ct_id;
}
