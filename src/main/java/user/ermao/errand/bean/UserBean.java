/*
 * Cached logged-in user; BaseFragment loads it from user_info_cache.sdf and saves it back there
 * after a token refresh.
 */
package user.ermao.errand.bean;

import java.io.Serializable;

/**
 * 登录后用户个人信息的Bean
 */
public class UserBean implements Serializable {

    public String vi_id;
    public String vi_img;
    public String vi_mobile;
    public String vi_name;
    public int vi_sex;
    public String vi_last_money;
    public String vl_name;
    public String token;
    public String refresh_token;
}
