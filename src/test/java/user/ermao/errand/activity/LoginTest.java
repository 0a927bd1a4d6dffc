package user.ermao.errand.activity;

import android.content.Intent;

import org.junit.Test;

import user.ermao.errand.AppTest;
import user.ermao.errand.R;
import user.ermao.errand.utils.Helpers;

import static org.junit.Assert.assertEquals;

public class LoginTest extends AppTest {

    @Test
    public void passwordLoginCachesUserAndOpensHome() throws Exception {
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
}
