/*
 * Checks the app's entry point by resolving the MAIN/LAUNCHER intent through the package manager
 * and starting whatever activity that names, so the test follows the manifest. It then expects the
 * home screen's drawer, navigation view and map, the popup showing the device's address, a new
 * address after a drag on the map, and the location client stopped once the activity is destroyed.
 * The class does not extend AppTest, so no server is started and Constants.SERVER_URL is not set
 * here.
 */
package user.ermao.errand;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import user.ermao.errand.activity.HomeNoLoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its host does: the manifest's MAIN/LAUNCHER activity. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensHomeWithDrawerAndMap() throws Exception {
        // setPackage limits resolution to this app's own activities, so no other launcher can be
        // returned.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals("user.ermao.errand.activity.HomeNoLoginActivity", info.activityInfo.name);

        // asSubclass throws if the resolved entry is not an Activity, so a wrong manifest entry
        // fails here.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, main).setup();
        Activity home = controller.get();
        assertTrue(home.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(home.findViewById(R.id.nav_view) instanceof NavigationView);
        MapView map = (MapView) home.findViewById(R.id.bmapView);
        assertNotNull(map.getMap());

        // the popup names the device's place; a drag towards 中关村图书城 moves it, and stays
        TextView address = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tv_pop_address);
        // Idling runs the queued main-thread work that fills the popup before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("北京市海淀区海淀中街12号", address.getText().toString());
        // All three events share the down time t; the finger moves 1000 px right and 600 px up
        // within 20 ms.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 600, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 1000, 0, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1000, 0, 0));
        // A second of idling lets the map settle; the following assert shows the new address has
        // stuck after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("北京市海淀区海淀西大街36号", address.getText().toString());
        controller.destroy();
        // Destroying through the controller runs onDestroy, which the test expects to stop the
        // location client.
        assertFalse(((HomeNoLoginActivity) home).mLocationClient.isStarted());
    }
}
