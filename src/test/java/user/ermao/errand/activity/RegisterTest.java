/*
 * Drives the register screen end to end against the in-process test server and checks what it
 * stores. The first test runs the happy path: it opens registration from the login screen, asks
 * for a code, types the code the store recorded, registers, and then logs in with the new account.
 * The second test walks the form's checks in the order the screen applies them, one missing or bad
 * field at a time. It then drives the server-side refusals for a wrong code and for a mobile
 * already in the store.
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

public class RegisterTest extends AppTest {

    @Test
    public void registerWithSentCodeThenLogIn() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_register);
        RegisterActivity register = follow(waitForStarted(login));
        type(register, R.id.et_account, "13700000001");
        click(register, R.id.tv_code);
        assertEquals("验证码已发送到您的手机", waitForToast());
        // The toast has already appeared, so the store holds the sent code and it can be read back
        // without waiting.
        type(register, R.id.et_code, server.store.lastCode("13700000001"));
        type(register, R.id.et_psd, "password1");
        click(register, R.id.btn_register);
        Intent next = waitForStarted(register);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
        // The store keeps the Helpers.getMD5 digest of the password, not the typed text.
        assertEquals(Helpers.getMD5("password1"), server.store.byMobile("13700000001").password);

        // A fresh LoginActivity is built from the intent the register screen started.
        LoginActivity again = follow(next);
        type(again, R.id.et_account, "13700000001");
        type(again, R.id.et_psd, "password1");
        click(again, R.id.btn_login);
        assertEquals(HomeActivity.class.getName(), waitForStarted(again).getComponent().getClassName());
    }

    @Test
    public void registerRefusesEmptyFieldsBadPasswordWrongCodeAndTakenMobile() throws Exception {
        // Seeds a taken mobile for the final refusal at the end of this test.
        server.store.addUser("13700000002", Helpers.getMD5("password1"));
        RegisterActivity register = start(RegisterActivity.class);
        click(register, R.id.btn_register);
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_account, "13700000003");
        click(register, R.id.btn_register);
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_code, "123456");
        click(register, R.id.btn_register);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // "short7" has 6 characters and "thirteen13131" has 13, so both fall just outside the 8 to
        // 12 range.
        type(register, R.id.et_psd, "short7");
        click(register, R.id.btn_register);
        assertEquals("密码长度为8到12位", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_psd, "thirteen13131");
        click(register, R.id.btn_register);
        assertEquals("密码长度为8到12位", ShadowToast.getTextOfLatestToast());

        click(register, R.id.tv_code);
        // The code request is asynchronous, so the test polls until the store has a code for this
        // mobile.
        waitUntil(() -> server.store.lastCode("13700000003") != null);
        String sent = server.store.lastCode("13700000003");
        // Guarantees a wrong code: if the sent code is "000000" the test types "111111", otherwise
        // it types "000000".
        type(register, R.id.et_code, sent.equals("000000") ? "111111" : "000000");
        type(register, R.id.et_psd, "password1");
        click(register, R.id.btn_register);
        assertEquals("验证码错误", waitForAlert());
        // A refused registration must leave no user in the store.
        assertNull(server.store.byMobile("13700000003"));

        // Clears the earlier alert so that waitForAlert reports the next one and not the stale
        // wrong-code dialog.
        ShadowAlertDialog.reset();
        // The code and password fields keep their earlier values, so only the mobile changes, and
        // it is the one seeded at the top.
        type(register, R.id.et_account, "13700000002");
        click(register, R.id.btn_register);
        assertEquals("该手机号已注册", waitForAlert());
    }
}
