/*
 * Same fields as UserBean except vi_sex is a String, and it is not Serializable.
 */
package user.ermao.errand.bean;

/**
 * 登录后用户个人信息的Bean
 */
public class Wechat0Bean {

    public String vi_id;
    public String vi_img;
    public String vi_mobile;
    public String vi_name;
    public String vi_sex;
    public String vi_last_money;
    public String vl_name;
    public String token;
    public String refresh_token;
}
