/*
 * Plain data holder for one recharge option; all three fields are Strings.
 */
package user.ermao.errand.bean;

/**
 * 充值金额的Bean
 */
public class RechargeBean {

    public String vrs_id;
    public String vrs_money;
    public String vrs_gift_money;
}
