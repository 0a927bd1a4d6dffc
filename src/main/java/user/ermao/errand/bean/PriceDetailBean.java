/*
 * Same ten fields as PreOrderResult but not Serializable, so it cannot go where a Serializable is
 * required.
 */
package user.ermao.errand.bean;

/**
 * 价格详情
 */
public class PriceDetailBean {

    public String start_money;
    public String distance;
    public String goods_price;
    public String gi_addprice;
    public String express_money;
    public String vip_money;
    public String increase_money;
    public String real_money;
    public String ct_money;
    public String temp_key;
}
