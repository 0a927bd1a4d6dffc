/*
 * Tests of the two home screens against the in-process server. The logged-out home offers an
 * update when the server has a newer release and opens the download link. It sends account entries
 * to login, help entries to web pages, and asks before quitting. With a cached user it forwards to
 * the logged-in home, which fills the profile from the server, counts nearby runners in its map
 * popup and logs a push alias registration. Without a cached user, the logged-in home keeps a
 * point dragged on the map and stops location updates when destroyed.
 */
package user.ermao.errand.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import backend.Store;
import user.ermao.errand.AppTest;
import user.ermao.errand.R;
import user.ermao.errand.SDApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void startOffersUpdateAndOpensDownload() throws Exception {
        HomeNoLoginActivity home = start(HomeNoLoginActivity.class);
        AlertDialog dialog = updateDialog();
        // The dialog's message must be the release description held by the server store.
        assertEquals(server.store.appDesc, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the button click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.store.appUrl, download.getDataString());
    }

    @Test
    public void homeWithoutLoginSendsAccountEntriesToLoginAndQuitsOnBack() throws Exception {
        server.store.appVersion = "1.1"; // no newer release: no update dialog
        HomeNoLoginActivity home = start(HomeNoLoginActivity.class);
        long t = System.currentTimeMillis();
        waitUntil(() -> System.currentTimeMillis() - t > 1000); // the local server has answered
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // Each of these entries needs an account, so each click must start login.
        // getNextStartedActivity consumes the intent, so each pass checks only its own click.
        for (int id : new int[]{R.id.view_login, R.id.item_address, R.id.item_coupon, R.id.tv_buy, R.id.view_order_all}) {
            click(home, id);
            assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        click(home, R.id.item_time);
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // endsWith keeps the check independent of the server's base address.
        assertTrue(page.getStringExtra("linkUrl").endsWith("/html/servicetime.html"));
        click(home, R.id.tv_qa);
        assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra("linkUrl").endsWith("/html/useknowledge.html"));

        // Back does not finish at once; it first shows a confirm dialog.
        home.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出吗？", shadowOf(quit).getMessage().toString());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        // The empty activity stack shows the quit path cleared every tracked activity, not only
        // this one.
        assertTrue(SDApplication.activityStack.isEmpty());
    }

    @Test
    public void cachedUserStartsLoggedInHomeWithServerProfileAndRunners() throws Exception {
        Store.User u = loggedIn("13900000011");
        // Name and balance are set on the store's record before launch, so the home screen can
        // show them only by fetching them from the server.
        u.name = "老王";
        u.balance = 25;
        HomeNoLoginActivity launcher = start(HomeNoLoginActivity.class);
        Intent next = waitForStarted(launcher);
        // The launcher finishes itself when it forwards, so back from home does not return to it.
        assertTrue(launcher.isFinishing());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        HomeActivity home = follow(next);
        // The logged-in home shows the same update dialog.
        assertEquals(server.store.appDesc, shadowOf(updateDialog()).getMessage().toString());
        waitUntil(() -> "老王".equals(text(home, R.id.tv_user_name)));
        assertEquals("13900000011", text(home, R.id.tv_user_phone));
        assertEquals("25", text(home, R.id.tv_money));
        // the device stands at 中关村: one of the server's runners is within reach
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView runners = (TextView) pop.getContentView().findViewById(R.id.tv_pop_runman);
        waitUntil(() -> runners.getText().toString().startsWith("附近有"));
        assertEquals("附近有1位跑男为您服务", runners.getText().toString());
        // The HomeActivity log line is the only visible sign that the push tag and alias call
        // succeeded.
        assertTrue(ShadowLog.getLogsForTag("HomeActivity").stream()
                .anyMatch(l -> l.msg.equals("Set tag and alias success")));
        click(home, R.id.iv_user_head);
        assertEquals(PersonalActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(home, R.id.item_setting);
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeWithoutCachedUserOpensAndKeepsThePickedPointAndTab() throws Exception {
        // The activity is kept as a controller so the test can destroy it later. loggedIn is not
        // called, so no user is cached.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        assertEquals("昵称", text(home, R.id.tv_user_name)); // no cached user: the layout's text
        // a drag towards 中关村图书城, then the buy tab: the next second changes neither
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView address = (TextView) pop.getContentView().findViewById(R.id.tv_pop_address);
        // Idling first lets the map and popup finish their posted setup before the touches arrive.
        shadowOf(Looper.getMainLooper()).idle();
        View map = home.findViewById(R.id.bmapView);
        long t = SystemClock.uptimeMillis();
        // A down at (0, 600), a move to (1000, 0) and an up there, 10 ms apart, make one drag
        // across the map view.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 600, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 1000, 0, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1000, 0, 0));
        click(home, R.id.tv_buy);
        // A second of looper time lets any delayed update from the drag or the tab change run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("北京市海淀区海淀西大街36号", address.getText().toString());
        assertFalse(pop.isShowing());
        controller.destroy();
        // mLocationClient is read straight from the activity; destroying the activity must stop
        // it.
        assertFalse(home.mLocationClient.isStarted());
    }

    /** Waits for the update dialog (other dialogs, such as progress, may come after it). */
    private AlertDialog updateDialog() throws Exception {
        // A one-element array lets the lambda store the match, since a captured local must be
        // effectively final.
        final AlertDialog[] found = new AlertDialog[1];
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()
                        && server.store.appName.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
