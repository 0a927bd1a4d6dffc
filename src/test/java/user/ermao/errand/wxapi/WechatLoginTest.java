/*
 * Checks the WeChat login flow up to phone binding. The login screen sends a SendAuth request to
 * WeChat; the helper wechatAnswer replays WeChat's auth reply with a chosen code into
 * WXEntryActivity. An unknown WeChat account is routed to BindPhoneActivity. Binding a verified
 * mobile creates the user and logs in; the same code later goes straight home. The second test
 * checks that binding rejects a wrong code and a mobile already tied to another openid.
 */
package user.ermao.errand.wxapi;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Store;
import user.ermao.errand.AppTest;
import user.ermao.errand.R;
import user.ermao.errand.activity.BindPhoneActivity;
import user.ermao.errand.activity.HomeActivity;
import user.ermao.errand.activity.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WechatLoginTest extends AppTest {

    /**
     * WeChat's answer to the app's SendAuth.Req, as WeChat's app sends it: the SDK's own
     * MMessageActV2 builds the intent to WXEntryActivity, with the token key the SDK checks.
     */
    private Intent wechatAnswer(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        // The reply carries a fixed state string, and every answer in these tests uses the same
        // one.
        resp.state = "ermao_wx_login";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "user.ermao.errand";
        args.targetClassName = "user.ermao.errand.wxapi.WXEntryActivity";
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = bundle;
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.send(app, args);
        // The intent recorded by the shadow application is returned with the SDK token under
        // "wx_token_key", so the test can start WXEntryActivity from it.
        return shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    @Test
    public void newWechatUserBindsPhoneThenLogsInDirectly() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_wechat_login); // the SendAuth.Req goes to WeChat's activity, absent here
        Intent toWeChat = waitForStarted(login);
        // Only the target package is checked, because WeChat's activity does not exist in the test
        // environment.
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(toWeChat.getExtras());
        // The request asks for the user-info scope, which is what lets the server return a profile
        // name.
        assertEquals("snsapi_userinfo", req.scope);
        // The openid assertion below shows the mapping: code "c0de1" yields openid "openid_c0de1"
        // in the store.
        WXEntryActivity entry = follow(wechatAnswer("c0de1"));
        Intent next = waitForStarted(entry);
        assertEquals(BindPhoneActivity.class.getName(), next.getComponent().getClassName());
        // The entry activity closes itself after routing to the bind screen.
        assertTrue(entry.isFinishing());

        BindPhoneActivity bind = follow(next);
        type(bind, R.id.et_account, "13500000001");
        click(bind, R.id.tv_code);
        assertEquals("验证码已发送到您的手机", waitForToast());
        // The code is read after the toast, so the store has already recorded it.
        type(bind, R.id.et_code, server.store.lastCode("13500000001"));
        click(bind, R.id.btn_ok);
        assertEquals(HomeActivity.class.getName(), waitForStarted(bind).getComponent().getClassName());
        Store.User u = server.store.byMobile("13500000001");
        assertEquals("openid_c0de1", u.openid);
        // The new user gets a default display name rather than one typed on the bind screen.
        assertEquals("微信用户", u.name);
        // Binding also logs in: the cached token matches the one the store issued.
        assertEquals(u.token, cachedUser().token);

        // the same WeChat account again: straight home, cached as the bound user
        WXEntryActivity again = follow(wechatAnswer("c0de1"));
        assertEquals(HomeActivity.class.getName(), waitForStarted(again).getComponent().getClassName());
        // On the second login the cached profile is the bound user, shown by its mobile.
        assertEquals("13500000001", cachedUser().vi_mobile);
        assertEquals(u.token, cachedUser().token);
    }

    @Test
    public void bindPhoneRefusesWrongCodeAndPhoneBoundToOtherWechat() throws Exception {
        // Seeds a mobile with no password whose openid belongs to a different WeChat account.
        server.store.addUser("13500000002", null).openid = "openid_other";
        // Reaches the bind screen in one chain: the reply starts the entry activity, which starts
        // BindPhoneActivity, and that activity is then built from the intent.
        BindPhoneActivity bind = follow(waitForStarted(follow(wechatAnswer("c0de2"))));
        type(bind, R.id.et_account, "13500000003");
        click(bind, R.id.tv_code);
        waitUntil(() -> server.store.lastCode("13500000003") != null);
        String sent = server.store.lastCode("13500000003");
        // Picks a code that cannot match: "111111" if "000000" was sent, otherwise "000000".
        type(bind, R.id.et_code, sent.equals("000000") ? "111111" : "000000");
        click(bind, R.id.btn_ok);
        assertEquals("验证码错误", waitForAlert());
        assertNull(server.store.byMobile("13500000003"));
        // A failed bind must neither create the user nor log anyone in.
        assertNull(cachedUser());

        // Drops the wrong-code alert so that the next waitForAlert sees only the new refusal.
        ShadowAlertDialog.reset();
        // The code field keeps its earlier value; only the mobile switches to the one seeded at
        // the top.
        type(bind, R.id.et_account, "13500000002");
        click(bind, R.id.btn_ok);
        assertEquals("该手机号已绑定其他微信", waitForAlert());
    }
}
