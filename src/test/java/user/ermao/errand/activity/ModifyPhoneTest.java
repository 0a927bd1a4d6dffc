/*
 * Tests of changing the account's mobile in two steps. The first screen confirms a code sent to
 * the current mobile; the second takes a new mobile and a code sent to it. Success rewrites the
 * store's user, clears the cached user and starts login with the task cleared. Wrong codes, or a
 * mobile already registered, are refused and leave the user and cached token unchanged.
 */
package user.ermao.errand.activity;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Store;
import user.ermao.errand.AppTest;
import user.ermao.errand.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ModifyPhoneTest extends AppTest {

    /**
     * Returns a six-digit code sure to differ from the given one: "111111" for "000000", otherwise
     * "000000".
     */
    private String wrong(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }

    @Test
    public void changePhoneInTwoStepsThenLogInAgain() throws Exception {
        Store.User u = loggedIn("13400000001");
        SettingActivity settings = start(SettingActivity.class);
        click(settings, R.id.view_modify_phone);
        ModifyPhonePreActivity pre = follow(waitForStarted(settings));
        // The first step is prefilled with the current mobile.
        assertEquals("13400000001", text(pre, R.id.et_account));
        click(pre, R.id.tv_code);
        assertEquals("验证码已发送到您的手机", waitForToast());
        type(pre, R.id.et_code, server.store.lastCode("13400000001"));
        click(pre, R.id.btn_ok);
        ModifyPhoneActivity step2 = follow(waitForStarted(pre));

        type(step2, R.id.et_account, "13400000002");
        click(step2, R.id.tv_code);
        waitUntil(() -> server.store.lastCode("13400000002") != null);
        type(step2, R.id.et_code, server.store.lastCode("13400000002"));
        click(step2, R.id.btn_ok);
        Intent login = waitForStarted(step2);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set so the logged-in screens are gone when login opens.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // u is the store's own record, so its mobile changing shows the server applied the change.
        assertEquals("13400000002", u.mobile);
        assertNull(cachedUser());
    }

    @Test
    public void changePhoneRefusesWrongCodesAndTakenMobile() throws Exception {
        Store.User u = loggedIn("13400000003");
        server.store.addUser("13400000004", null);
        ModifyPhonePreActivity pre = start(ModifyPhonePreActivity.class);
        click(pre, R.id.tv_code);
        waitUntil(() -> server.store.lastCode("13400000003") != null);
        String sent = server.store.lastCode("13400000003");
        type(pre, R.id.et_code, wrong(sent));
        click(pre, R.id.btn_ok);
        assertEquals("验证码错误", waitForAlert());
        type(pre, R.id.et_code, sent);
        click(pre, R.id.btn_ok);
        ModifyPhoneActivity step2 = follow(waitForStarted(pre));

        ShadowAlertDialog.reset();
        type(step2, R.id.et_account, "13400000004");
        // No code was requested for this mobile, yet the refusal names the taken mobile. The test
        // therefore expects that check to come before the code check.
        type(step2, R.id.et_code, "123456");
        click(step2, R.id.btn_ok);
        assertEquals("该手机号已被注册", waitForAlert());

        ShadowAlertDialog.reset();
        type(step2, R.id.et_account, "13400000005");
        click(step2, R.id.tv_code);
        waitUntil(() -> server.store.lastCode("13400000005") != null);
        type(step2, R.id.et_code, wrong(server.store.lastCode("13400000005")));
        click(step2, R.id.btn_ok);
        assertEquals("验证码错误", waitForAlert());
        // After both refusals the store record keeps the old mobile and the cached token still
        // matches it.
        assertEquals("13400000003", u.mobile);
        assertEquals(u.token, cachedUser().token);
    }
}
