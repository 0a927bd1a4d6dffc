/*
 * Part of the backend stand-in (see ErrandServer): the data it keeps while it runs.
 */
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    static final long TOKEN_LIFE = 2 * 60 * 60 * 1000L;
    static final long CODE_LIFE = 10 * 60 * 1000L;

    /** A registered user. Money is kept in whole yuan. */
    public static class User {
        public int id;
        public String mobile;
        public String password; // MD5 as the app sends it; null for a WeChat user who never set one
        public String name;
        public int sex = 2;
        public String img = "/img/head/default.png";
        public String level = "普通会员";
        public int balance;
        public String token;
        public long tokenExpires;
        public String refreshToken;
        public String openid;
        /** Order addresses, newest first, as maps with the app's va_* keys (va_adr, va_adr_details, va_man, va_mobile, va_lat, va_lng). */
        public final List<Map<String, Object>> history = new ArrayList<>();
        /** Saved addresses: home (type "0"), company ("1"), starred ("2"). */
        public final List<Address> addresses = new ArrayList<>();
    }

    /** A saved address; coordinates are kept as the numeric strings the app sent. */
    public static class Address {
        public int id;
        public String type;
        public String adr;
        public String details = "";
        public String man = "";
        public String mobile = "";
        public String lat;
        public String lng;

        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("va_id", id);
            m.put("va_type", type);
            m.put("va_adr", adr);
            m.put("va_adr_details", details);
            m.put("va_man", man);
            m.put("va_mobile", mobile);
            m.put("va_lat", lat);
            m.put("va_lng", lng);
            return m;
        }
    }

    /** A runner (delivery person) waiting at a position. */
    public static class Runner {
        public final String name;
        public final String mobile;
        public final double lat;
        public final double lng;

        Runner(String name, String mobile, double lat, double lng) {
            this.name = name;
            this.mobile = mobile;
            this.lat = lat;
            this.lng = lng;
        }
    }

    /** An SMS code sent to a mobile. */
    static class Code {
        final String code;
        final long expires;

        Code(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    /** temp_token given by /checkSmsCode -> the user it was given to (one use, for /modifyPhone). */
    final Map<String, Integer> tempTokens = new HashMap<>();
    /** Uploaded images by their path (vi_img). */
    public final Map<String, byte[]> images = new HashMap<>();
    public final List<Runner> runners = new ArrayList<>();
    int nextUserId = 1;
    int nextAddressId = 1;

    /** The newest app release offered by /update (the app prompts when au_ver > 1.1). */
    public String appVersion = "1.2";
    public String appName = "发现新版本";
    public String appDesc = "1. 优化下单流程\n2. 修复已知问题";
    public String appUrl = "http://localhost/download/errand-1.2.apk";
    public int appForce = 0;

    private final SecureRandom random = new SecureRandom();

    public Store() {
        runners.add(new Runner("张师傅", "13800000001", 39.9087, 116.3975)); // 天安门
        runners.add(new Runner("李师傅", "13800000002", 39.9149, 116.4109)); // 王府井
        runners.add(new Runner("王师傅", "13800000003", 39.9139, 116.3738)); // 西单
        runners.add(new Runner("赵师傅", "13800000004", 39.9088, 116.4605)); // 国贸
        runners.add(new Runner("刘师傅", "13800000005", 39.9834, 116.3160)); // 中关村
    }

    /** The user whose token this is; an unknown token or an expired one is refused. */
    public User user(String token) throws ErrandServer.Fail {
        for (User u : users.values()) {
            if (u.token != null && u.token.equals(token)) {
                if (System.currentTimeMillis() > u.tokenExpires) throw new ErrandServer.Fail(1, "令牌已过期");
                return u;
            }
        }
        throw new ErrandServer.Fail(98, "请先登录");
    }

    public User byMobile(String mobile) {
        for (User u : users.values()) if (u.mobile != null && u.mobile.equals(mobile)) return u;
        return null;
    }

    public User byOpenid(String openid) {
        for (User u : users.values()) if (u.openid != null && u.openid.equals(openid)) return u;
        return null;
    }

    public User byRefreshToken(String refreshToken) {
        for (User u : users.values()) if (u.refreshToken != null && u.refreshToken.equals(refreshToken)) return u;
        return null;
    }

    /** Creates a user with a default name ("用户" + the mobile's last four digits). */
    public User addUser(String mobile, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.mobile = mobile;
        u.password = password;
        u.name = "用户" + mobile.substring(mobile.length() - 4);
        users.put(u.id, u);
        return u;
    }

    /** Starts a session: a new token and a new refresh token. */
    public void login(User u) {
        u.refreshToken = hex(20);
        newToken(u);
    }

    /** A new token for the same refresh token (the app keeps its old refresh_token). */
    public void newToken(User u) {
        u.token = hex(16);
        u.tokenExpires = System.currentTimeMillis() + TOKEN_LIFE;
    }

    /** Ends the session: neither token works any more. */
    public void logout(User u) {
        u.token = null;
        u.refreshToken = null;
    }

    /** Makes the user's token expired, so the next request gets 令牌已过期. */
    public void expireToken(User u) {
        u.tokenExpires = System.currentTimeMillis() - 1;
    }

    /** Sends (prints) a new 6-digit code for the mobile. */
    public String sendCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, new Code(code, System.currentTimeMillis() + CODE_LIFE));
        System.out.println("SMS code for " + mobile + ": " + code);
        return code;
    }

    /** The code last sent to the mobile and still unused, or null. */
    public String lastCode(String mobile) {
        Code c = codes.get(mobile);
        return c == null ? null : c.code;
    }

    /** Checks a code sent to the mobile; a matching code is used up. */
    public void useCode(String mobile, String code) throws ErrandServer.Fail {
        Code c = codes.get(mobile);
        if (c == null) throw new ErrandServer.Fail(1, "请先获取验证码");
        if (System.currentTimeMillis() > c.expires) {
            codes.remove(mobile);
            throw new ErrandServer.Fail(1, "验证码已过期，请重新获取");
        }
        if (!c.code.equals(code)) throw new ErrandServer.Fail(1, "验证码错误");
        codes.remove(mobile);
    }

    public String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** The user object the app caches (UserBean). */
    public Map<String, Object> toJson(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("vi_id", String.valueOf(u.id));
        m.put("vi_img", u.img);
        m.put("vi_mobile", u.mobile);
        m.put("vi_name", u.name);
        m.put("vi_sex", u.sex);
        m.put("vi_last_money", String.valueOf(u.balance));
        m.put("vl_name", u.level);
        m.put("token", u.token);
        m.put("refresh_token", u.refreshToken);
        return m;
    }

    /** Runners within km kilometres of the point. */
    public List<Runner> runnersNear(double lat, double lng, double km) {
        List<Runner> near = new ArrayList<>();
        for (Runner r : runners) if (distanceKm(lat, lng, r.lat, r.lng) <= km) near.add(r);
        return near;
    }

    /** Great-circle distance in kilometres. */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
