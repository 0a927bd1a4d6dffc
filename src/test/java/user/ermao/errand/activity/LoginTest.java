/*
 * Tests of the login screen against the in-process server store. Password login and SMS-code login
 * each open the home screen and cache the user. Empty or malformed fields, wrong passwords, wrong
 * codes and unknown mobiles are refused with a toast or an alert, and nothing is cached.
 */
package user.ermao.errand.activity;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import user.ermao.errand.AppTest;
import user.ermao.errand.R;
import user.ermao.errand.utils.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LoginTest extends AppTest {

    @Test
    public void passwordLoginCachesUserAndOpensHome() throws Exception {
        // The store keeps the MD5 digest, so the typed plain text must hash to the same value for
        // the login to pass.
        server.store.addUser("13800000001", Helpers.getMD5("secret1"));
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_account, "13800000001");
        type(login, R.id.et_psd, "secret1");
        click(login, R.id.btn_login);
        Intent home = waitForStarted(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("13800000001", cachedUser().vi_mobile);
    }

    @Test
    public void wrongPasswordIsShown() throws Exception {
        server.store.addUser("13800000002", Helpers.getMD5("secret1"));
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_account, "13800000002");
        type(login, R.id.et_psd, "nope");
        click(login, R.id.btn_login);
        assertEquals("密码错误", waitForAlert());
    }

    @Test
    public void smsLoginWithSentCodeOpensHome() throws Exception {
        // With no password stored, only the code path can log this user in.
        server.store.addUser("13800000003", null); // a WeChat user without a password
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_code_login);
        type(login, R.id.et_account, "13800000003");
        click(login, R.id.tv_code);
        // The toast is awaited because a code exists in lastCode only after the server has handled
        // the request.
        assertEquals("验证码已发送到您的手机", waitForToast());
        type(login, R.id.et_code, server.store.lastCode("13800000003"));
        click(login, R.id.btn_login);
        Intent home = waitForStarted(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("13800000003", cachedUser().vi_mobile);
        // The cached token must equal the store's, showing the client kept what the server issued.
        assertEquals(server.store.byMobile("13800000003").token, cachedUser().token);
    }

    @Test
    public void loginRefusesEmptyFieldsWrongCodeAndUnknownMobile() throws Exception {
        server.store.addUser("13800000004", Helpers.getMD5("secret1"));
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.btn_login);
        // Local checks run in order: empty mobile, then a ten-digit mobile, then empty password.
        // Each toast appears at once, so the latest toast is read without waiting.
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_account, "1380000000");
        click(login, R.id.btn_login);
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_account, "13800000004");
        click(login, R.id.btn_login);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

        // In code-login mode the first refusal is the empty code.
        click(login, R.id.tv_code_login);
        click(login, R.id.btn_login);
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        click(login, R.id.tv_code);
        waitUntil(() -> server.store.lastCode("13800000004") != null);
        String sent = server.store.lastCode("13800000004");
        // Picks a six-digit code sure to differ from the one sent: "111111" when the sent code is
        // "000000", otherwise "000000".
        type(login, R.id.et_code, sent.equals("000000") ? "111111" : "000000");
        click(login, R.id.btn_login);
        assertEquals("验证码错误", waitForAlert());
        assertNull(cachedUser());

        // Resetting the recorded alerts keeps the earlier wrong-code alert from being read as the
        // answer to the next login.
        ShadowAlertDialog.reset();
        type(login, R.id.et_account, "13800000099");
        // The valid code sent to the registered mobile is reused for an unregistered one, so the
        // refusal can come only from the unknown mobile.
        type(login, R.id.et_code, sent);
        click(login, R.id.btn_login);
        assertEquals("该手机号未注册", waitForAlert());
    }
}
