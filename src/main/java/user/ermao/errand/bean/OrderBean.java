/*
 * Plain data holder for one order in a list; ot_status, ot_type and ot_is_assess are ints and
 * every other field is a String.
 */
package user.ermao.errand.bean;

/**
 * 订单Bean
 */
public class OrderBean {

    public int ot_status;
    public String ot_sysdate;
    public String ot_number;
    public int ot_type;
    public String ot_rm_name;
    public String ot_rm_mobile;
    public String rm_img;
    public String ot_start_adr;
    public String ot_end_adr;
    public String ot_end_mobile;
    public int ot_is_assess;
}
