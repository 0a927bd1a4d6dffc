/*
 * Serializable holder for four String fields: openid, nickname, sex and headimgurl.
 */
package user.ermao.errand.bean;

import java.io.Serializable;

/**
 * 微信登录1
 */
public class Wechat1Bean implements Serializable{

    public String openid;
    public String nickname;
    public String sex;
    public String headimgurl;
}
