/*
 * Plain data holder for one order's full details, filled from outside with no methods or checks;
 * only ot_type and ot_status are ints, and every amount, distance and time is kept as a String.
 */
package user.ermao.errand.bean;

/**
 * 订单详情的Bean
 */
public class OrderDetailBean {

    // 订单号
    public String ot_number;
    // 订单类型
    public int ot_type;
    /**
     * Kept as a String, like the timing fields further down, so any comparison or arithmetic needs
     * parsing first.
     */
    public String ot_sysdate;
    // 需要付的总金额
    public String ot_total_money;
    // 总里程
    public String ot_total_mileage;
    // 取件地址
    public String ot_start_adr;
    // 取件联系人名字
    public String ot_start_man;
    // 取件联系人手机号码
    public String ot_start_mobile;
    // 送货地址
    public String ot_end_adr;
    // 送货联系人名字
    public String ot_end_man;
    // 送货联系人手机号码
    public String ot_end_mobile;
    // 订单状态
    public int ot_status;
    // 跑男名字
    public String ot_rm_name;
    // 跑男手机号码
    public String ot_rm_mobile;
    // 订单备注
    public String ot_remark;

    /**
     * These money fields are Strings, so any sum or difference over them has to parse each one
     * before adding.
     */
    public String ot_goods_money;
    public String ot_express_money;

    public String ot_take_date;
    public String ot_hours;
    public String ot_minutes;
    public String ot_prefer_money;
    public String ot_add_price;
    public String ot_real_money;
    public String ot_rm_code;
    public String va_desc ;
}
