/*
 * Plain data holder for one goods item; every field is a public String that stays null until
 * filled.
 */
package user.ermao.errand.bean;

/**
 * 物品Bean
 */
public class GoodsBean {

    public String gi_type;
    public String gi_addPrice;
    public String gi_id;
    public String gi_name;
    public String gi_img;
    public String gi_imgFocus;
    public String gi_remark;
    public String cur_img;

}
