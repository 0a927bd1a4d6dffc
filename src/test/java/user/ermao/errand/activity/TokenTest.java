/*
 * Checks how expired access tokens are handled, both from an activity and from a fragment shown in
 * HomeActivity. The test expires the user's token in the store, then triggers a request that
 * carries it. It expects the cached token to be replaced by the store's new one without any
 * visible error dialog. Next it expires the token again and sets the store's refresh token to
 * null. The next request must then send the user to a fresh login task with the cache cleared.
 */
package user.ermao.errand.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Store;
import user.ermao.errand.AppTest;
import user.ermao.errand.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 令牌已过期 refreshes the token silently; a refused refresh token logs out. */
public class TokenTest extends AppTest {

    /**
     * Shared check for a forced logout: the target is LoginActivity, the back stack is cleared,
     * and no user stays cached.
     */
    private void assertSentToLogin(Intent login) {
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(cachedUser());
    }

    @Test
    public void screenRefreshesExpiredTokenAndLogsOutOnRefusedRefresh() throws Exception {
        Store.User u = loggedIn("13100000001");
        // Both values are captured before any refresh, so the test can later see that the access
        // token changed while the refresh token did not.
        String oldToken = u.token;
        String refresh = u.refreshToken;
        PersonalActivity personal = start(PersonalActivity.class);
        server.store.expireToken(u);
        click(personal, R.id.view_sex);
        // The sex choice appears in a popup window, not a dialog, so its button is found through
        // the application's latest popup.
        View man = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tv_pop_man);
        man.performClick();
        // Polls until the refresh finishes: the cached token differs from the token the user had
        // at the start.
        waitUntil(() -> !oldToken.equals(cachedUser().token));
        assertEquals(u.token, cachedUser().token);
        assertEquals(refresh, cachedUser().refresh_token);
        // Any dialog shown during the refresh must be a progress dialog; an alert here would mean
        // the expiry reached the user.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertTrue(d instanceof ProgressDialog); // silent
        assertEquals(2, u.sex); // not retried

        server.store.expireToken(u);
        u.refreshToken = null; // the refresh token is no longer accepted (97)
        man.performClick();
        assertSentToLogin(waitForStarted(personal));
    }

    @Test
    public void fragmentRefreshesExpiredTokenAndLogsOutOnRefusedRefresh() throws Exception {
        Store.User u = loggedIn("13100000002");
        server.store.appVersion = "1.1";
        // In the fragment case, HomeActivity starts its own requests, so the token is expired only
        // after they settle.
        HomeActivity home = start(HomeActivity.class);
        TextView runners = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tv_pop_runman);
        waitUntil(() -> runners.getText().toString().startsWith("附近")); // the home screen's own requests are done
        String oldToken = u.token;
        server.store.expireToken(u);
        click(home, R.id.tv_buy); // the order form loads its goods with the token
        waitUntil(() -> !oldToken.equals(cachedUser().token));
        assertEquals(u.token, cachedUser().token);

        server.store.expireToken(u);
        u.refreshToken = null;
        // A different tab makes a new request carrying the token that has just expired again.
        click(home, R.id.tv_send);
        assertSentToLogin(waitForStarted(home));
    }
}
