package user.ermao.errand.bean;

import java.io.Serializable;

/**
 * 微信支付参数的Bean（下单接口 data 中返回，用来组装 PayReq）
 */
public class WeChatPayBean implements Serializable {

    public String appid;
    public String partnerid;
    public String prepayid;
    /**
     * JSON 中的字段名是 "package"（Java 关键字），这里存为 packageValue
     */
    public String packageValue;
    public String noncestr;
    public String timestamp;
    public String sign;
}
