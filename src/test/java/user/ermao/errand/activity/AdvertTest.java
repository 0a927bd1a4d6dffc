/*
 * Robolectric tests of the advert screen. A logged-in home screen opens it after one second of
 * main-looper time, tapping its image opens a web page at the intent's link, and its close button
 * finishes it. With no reachable server it finishes by itself.
 */
package user.ermao.errand.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;

import java.time.Duration;

import user.ermao.errand.AppTest;
import user.ermao.errand.R;
import user.ermao.errand.utils.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The advert page and the web pages. */
public class AdvertTest extends AppTest {

    @Test
    public void advertOpensAfterASecondAndLeadsToItsPage() throws Exception {
        loggedIn("13800000041");
        HomeActivity home = start(HomeActivity.class);
        // Advancing the paused main looper by one second runs the delayed start of the advert
        // screen that the home screen queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AdvertActivity advert = follow(waitForStarted(home));
        settle();
        assertFalse(advert.isFinishing());
        click(advert, R.id.ad_image);
        Intent page = waitForStarted(advert);
        WebViewActivity web = follow(page);
        // The web page must load exactly the link the advert put in the intent.
        assertEquals(page.getStringExtra("linkUrl"), shadowOf(webView(web)).getLastLoadedUrl());
        click(advert, R.id.ad_image_close);
        assertTrue(advert.isFinishing());
    }

    @Test
    public void advertClosesWhenTheServerCannotBeReached() throws Exception {
        // Port 1 on the loopback address gives no answer, so the advert request fails and the
        // screen must close itself.
        Constants.SERVER_URL = "http://127.0.0.1:1";
        AdvertActivity advert = start(AdvertActivity.class);
        waitUntil(advert::isFinishing);
    }

    private static WebView webView(WebViewActivity web) {
        // The web view is taken as the first child of the content frame, which holds only while
        // the activity sets it as its direct content view.
        return (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Lets the advert's request be answered (nothing on the screen tells when it was). */
    private void settle() throws Exception {
        // Waits 1.5 seconds of wall-clock time, not for any sign on the screen.
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }
}
