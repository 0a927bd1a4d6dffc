package user.ermao.errand.utils;

/**
 * 常量
 */
public class Constants {

    //微信开放平台的 AppID
    public static final String APP_ID = "wx0000000000000000";

    //当前城市，定位后更新
    public static String CITY = "北京市";

    //后台地址：默认本机的后台（stubs/server），系统属性 errand.server 可改
    public static String SERVER_URL = System.getProperty("errand.server", "http://localhost:8686");
}
