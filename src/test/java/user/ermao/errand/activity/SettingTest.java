/*
 * Checks the settings screen for a logged-in user. Each of four info rows should open
 * WebViewActivity on its own page. Logging out should then return to a fresh login task and clear
 * both the app's cached user and the server's token.
 */
package user.ermao.errand.activity;

import android.content.Intent;

import org.junit.Test;

import backend.Store;
import user.ermao.errand.AppTest;
import user.ermao.errand.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTest {

    @Test
    public void infoPagesThenLogOut() throws Exception {
        Store.User u = loggedIn("13200000001");
        SettingActivity settings = start(SettingActivity.class);
        // ids and pages are parallel arrays: the row at index i must open the path at index i.
        int[] ids = {R.id.view_notice, R.id.view_qa, R.id.view_price_mode, R.id.view_about_us};
        String[] pages = {"/html/useknowledge.html", "/html/problem.html", "/html/standard.html", "/html/aboutus.html"};
        for (int i = 0; i < ids.length; i++) {
            click(settings, ids[i]);
            // getNextStartedActivity consumes the intent, so each click's intent is checked before
            // the next click queues another.
            Intent page = shadowOf(settings).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            // Only the path suffix is compared, which keeps the check independent of the server's
            // base URL.
            assertTrue(page.getStringExtra("linkUrl").endsWith(pages[i]));
        }

        click(settings, R.id.btn_logout);
        Intent login = waitForStarted(settings);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
        assertNull(cachedUser());
        // u is the store's own record, so a null token shows that logout reached the server and
        // not just the local cache.
        assertNull(u.token);
    }
}
