/*
 * Holds the same ten String fields as PriceDetailBean but is Serializable, so it can be put into
 * an Intent extra or stored whole.
 */
package user.ermao.errand.bean;

import java.io.Serializable;

/**
 * 价格详情
 */
public class PreOrderResult implements Serializable{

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
