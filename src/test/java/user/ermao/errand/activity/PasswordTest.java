/*
 * Covers both ways of setting a new password in ForgetPsdActivity. From login ("忘记密码") the number
 * is typed in; from settings ("修改密码") the logged-in number is filled in. The verification code is
 * read back from the server's store, and success is judged by the stored MD5 of the new password.
 * The second test also checks that a wrong code changes nothing, and that success drops the cached
 * user and the server token.
 */
package user.ermao.errand.activity;

import android.content.Intent;

import org.junit.Test;

import backend.Store;
import user.ermao.errand.AppTest;
import user.ermao.errand.R;
import user.ermao.errand.utils.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PasswordTest extends AppTest {

    @Test
    public void forgotPasswordSetsNewOneWithSentCode() throws Exception {
        // The store keeps Helpers.getMD5 of the plain password, the same form checked after the
        // reset.
        server.store.addUser("13600000001", Helpers.getMD5("oldpass1"));
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_forget_psd);
        ForgetPsdActivity forget = follow(waitForStarted(login));
        assertEquals("忘记密码", text(forget, R.id.tv_title));
        type(forget, R.id.et_account, "13600000001");
        click(forget, R.id.tv_code);
        assertEquals("验证码已发送到您的手机", waitForToast());
        type(forget, R.id.et_code, server.store.lastCode("13600000001"));
        type(forget, R.id.et_psd, "newpass12");
        click(forget, R.id.btn_ok);
        assertEquals(LoginActivity.class.getName(), waitForStarted(forget).getComponent().getClassName());
        assertEquals(Helpers.getMD5("newpass12"), server.store.byMobile("13600000001").password);
    }

    @Test
    public void changePasswordFromSettingsRefusesWrongCodeThenEndsSession() throws Exception {
        Store.User u = loggedIn("13600000002");
        SettingActivity settings = start(SettingActivity.class);
        click(settings, R.id.view_modify_psd);
        Intent next = waitForStarted(settings);
        ForgetPsdActivity change = follow(next);
        assertEquals("修改密码", text(change, R.id.tv_title));
        assertEquals("13600000002", text(change, R.id.et_account));
        click(change, R.id.tv_code);
        // The code is sent asynchronously, so the test waits until the store has recorded it.
        waitUntil(() -> server.store.lastCode("13600000002") != null);
        String sent = server.store.lastCode("13600000002");
        // Picks a code certain to differ from the one sent.
        type(change, R.id.et_code, sent.equals("000000") ? "111111" : "000000");
        type(change, R.id.et_psd, "newpass12");
        click(change, R.id.btn_ok);
        assertEquals("验证码错误", waitForAlert());
        // The refused attempt leaves the user's password as it was.
        assertNull(u.password);

        type(change, R.id.et_code, sent);
        click(change, R.id.btn_ok);
        assertEquals(LoginActivity.class.getName(), waitForStarted(change).getComponent().getClassName());
        assertEquals(Helpers.getMD5("newpass12"), u.password);
        assertNull(cachedUser());
        assertNull(u.token);

        // back on the settings behind the login screen, the screen opens again with no number
        click(settings, R.id.view_modify_psd);
        // With no cached user, the account field starts empty.
        assertEquals("", text(follow(waitForStarted(settings)), R.id.et_account));
    }
}
