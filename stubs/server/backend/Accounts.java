/*
 * Part of the backend stand-in (see ErrandServer): accounts — SMS codes, register, log in (password,
 * SMS code, WeChat), passwords, phone change, profile, avatar upload, token refresh, app update and
 * the runner count.
 */
package backend;

import backend.ErrandServer.Fail;
import backend.Store.User;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

class Accounts {

    /** Runners within this distance of the map centre count as near. */
    static final double RUNNER_KM = 5;

    static void register(ErrandServer s) {
        final Store st = s.store;

        s.on("/smsCode", p -> {
            String mobile = mobile(p);
            if ("check".equals(p.get("is_check")) && st.byMobile(mobile) == null) throw new Fail(1, "该手机号未注册");
            st.sendCode(mobile);
            return null;
        });

        s.on("/register", p -> {
            String mobile = mobile(p);
            String pwd = password(p);
            String code = need(p, "check_code", "验证码不能为空");
            if (st.byMobile(mobile) != null) throw new Fail(1, "该手机号已注册");
            st.useCode(mobile, code);
            st.addUser(mobile, pwd);
            return null;
        });

        s.on("/login", p -> {
            String mobile = mobile(p);
            String pwd = need(p, "vi_pwd", "密码不能为空");
            User u = st.byMobile(mobile);
            if (u == null) throw new Fail(1, "该手机号未注册");
            if (u.password == null) throw new Fail(1, "该账号未设置密码，请用验证码登录");
            if (!u.password.equals(pwd)) throw new Fail(1, "密码错误");
            st.login(u);
            return st.toJson(u);
        });

        s.on("/smsLogin", p -> {
            String mobile = mobile(p);
            String code = need(p, "check_code", "验证码不能为空");
            User u = st.byMobile(mobile);
            if (u == null) throw new Fail(1, "该手机号未注册");
            st.useCode(mobile, code);
            st.login(u);
            return st.toJson(u);
        });

        // Forgot password and change password (ForgetPsdActivity, with or without "isModify") both
        // send the mobile, a code sent to it and the new password. The old session ends.
        s.on("/modifyPsd", p -> {
            String mobile = mobile(p);
            String pwd = password(p);
            String code = need(p, "check_code", "验证码不能为空");
            User u = st.byMobile(mobile);
            if (u == null) throw new Fail(1, "该手机号未注册");
            st.useCode(mobile, code);
            u.password = pwd;
            st.logout(u);
            return null;
        });

        // WeChat's code is turned into an openid by this stand-in ("openid_" + code).
        s.on("/loginWechat", p -> {
            String code = need(p, "code", "微信授权失败");
            String openid = "openid_" + code;
            User u = st.byOpenid(openid);
            Map<String, Object> m = new LinkedHashMap<>();
            if (u != null) {
                st.login(u);
                m.put("result_code", "0");
                m.putAll(st.toJson(u));
            } else {
                m.put("result_code", "1");
                m.put("openid", openid);
                m.put("nickname", "微信用户");
                m.put("sex", "0");
                m.put("headimgurl", "");
            }
            return m;
        });

        s.on("/bindPhone", p -> {
            String openid = need(p, "openid", "微信授权失败");
            String mobile = mobile(p);
            String code = need(p, "check_code", "验证码不能为空");
            if (st.byOpenid(openid) != null) throw new Fail(1, "该微信已绑定手机号");
            User u = st.byMobile(mobile);
            if (u != null && u.openid != null) throw new Fail(1, "该手机号已绑定其他微信");
            st.useCode(mobile, code);
            if (u == null) {
                u = st.addUser(mobile, null);
                String nickname = p.get("nickname");
                if (nickname != null && !nickname.trim().isEmpty()) u.name = nickname.trim();
                String sex = p.get("sex"); // WeChat: 1 male, 2 female, 0 unknown
                u.sex = "1".equals(sex) ? 0 : "2".equals(sex) ? 1 : 2;
            }
            u.openid = openid;
            st.login(u);
            return st.toJson(u);
        });

        // Step 1 of a phone change: a code sent to the current mobile gives a one-use temp_token.
        s.on("/checkSmsCode", p -> {
            User u = st.user(p.get("token"));
            String code = need(p, "check_code", "验证码不能为空");
            st.useCode(u.mobile, code);
            String temp = st.hex(16);
            st.tempTokens.values().remove(u.id);
            st.tempTokens.put(temp, u.id);
            return temp;
        });

        // Step 2: the new mobile with a code sent to it; the session ends (the app logs in again).
        s.on("/modifyPhone", p -> {
            User u = st.user(p.get("token"));
            Integer owner = st.tempTokens.get(p.get("temp_token"));
            if (owner == null || owner != u.id) throw new Fail(1, "请先验证原手机号");
            String mobile = mobile(p);
            String code = need(p, "check_code", "验证码不能为空");
            if (mobile.equals(u.mobile)) throw new Fail(1, "新手机号不能与原手机号相同");
            if (st.byMobile(mobile) != null) throw new Fail(1, "该手机号已被注册");
            st.useCode(mobile, code);
            st.tempTokens.remove(p.get("temp_token"));
            u.mobile = mobile;
            st.logout(u);
            return null;
        });

        s.on("/userInfo", p -> st.toJson(st.user(p.get("token"))));

        s.on("/personalSex", p -> {
            User u = st.user(p.get("token"));
            int sex;
            try {
                sex = Integer.parseInt(need(p, "vi_sex", "请选择性别"));
            } catch (NumberFormatException e) {
                throw new Fail(1, "性别不正确");
            }
            if (sex < 0 || sex > 2) throw new Fail(1, "性别不正确");
            u.sex = sex;
            return null;
        });

        s.on("/personalName", p -> {
            User u = st.user(p.get("token"));
            String name = need(p, "vi_name", "昵称不能为空").trim();
            if (name.isEmpty()) throw new Fail(1, "昵称不能为空");
            if (name.length() > 20) throw new Fail(1, "昵称不能超过20个字");
            u.name = name;
            return null;
        });

        s.on("/personalHead", p -> {
            User u = st.user(p.get("token"));
            String img = need(p, "vi_img", "头像不能为空");
            if (!img.startsWith("/")) throw new Fail(1, "头像地址不正确");
            u.img = img;
            return null;
        });

        // Avatar upload (multipart: "token" and the image as part "file").
        s.on("/vip/modifyVipImg", p -> {
            User u = st.user(p.get("token"));
            String file = need(p, "file", "请选择图片");
            byte[] bytes = Base64.getDecoder().decode(file);
            if (bytes.length == 0) throw new Fail(1, "图片不能为空");
            String path = "/img/head/" + u.id + "_" + st.hex(4) + ".jpg";
            st.images.remove(u.img);
            st.images.put(path, bytes);
            u.img = path;
            return st.toJson(u);
        });

        s.on("/logout", p -> {
            st.logout(st.user(p.get("token")));
            return null;
        });

        // A new token for the refresh token; the refresh token itself stays (the app keeps it).
        s.on("/refreshToken", p -> {
            User u = st.byRefreshToken(p.get("refresh_token"));
            if (u == null) throw new Fail(97, "登录已失效，请重新登录");
            st.newToken(u);
            return st.toJson(u);
        });

        s.on("/update", p -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("au_name", st.appName);
            m.put("au_desc", st.appDesc);
            m.put("au_ver", st.appVersion);
            m.put("au_down_url", st.appUrl);
            m.put("au_is_force", st.appForce);
            return m;
        });

        s.on("/runMan", p -> {
            st.user(p.get("token"));
            double lat, lng;
            try {
                lat = Double.parseDouble(need(p, "lat", "位置不正确"));
                lng = Double.parseDouble(need(p, "lng", "位置不正确"));
            } catch (NumberFormatException e) {
                throw new Fail(1, "位置不正确");
            }
            return st.runnersNear(lat, lng, RUNNER_KM).size();
        });
    }

    /** A posted field that must be present and non-empty ("null" counts as empty). */
    static String need(Map<String, String> p, String key, String msg) throws Fail {
        String v = p.get(key);
        if (v == null || v.isEmpty() || v.equals("null")) throw new Fail(1, msg);
        return v;
    }

    static String mobile(Map<String, String> p) throws Fail {
        String m = need(p, "vi_mobile", "手机号码不能为空").trim();
        if (!m.matches("1\\d{10}")) throw new Fail(1, "手机号码不正确");
        return m;
    }

    /** The app sends Helpers.getMD5 of the password: 32 lower-case hex digits. */
    static String password(Map<String, String> p) throws Fail {
        String pwd = need(p, "vi_pwd", "密码不能为空");
        if (!pwd.matches("[0-9a-f]{32}")) throw new Fail(1, "密码格式不正确");
        return pwd;
    }
}
