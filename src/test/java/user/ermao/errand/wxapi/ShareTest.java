/*
 * Checks sharing to WeChat Moments and the coupon the app grants on WeChat's reply. The first test
 * follows the share intent the drawer sends to WeChat and decodes its request. It then replays
 * WeChat's success answer into WXEntryActivity and expects one coupon for the user. The second
 * test sends two successes and a cancel, and expects only the first success to grant a coupon. The
 * helper answer builds each reply the same way, so WXEntryActivity receives it as WeChat would
 * send it.
 */
package user.ermao.errand.wxapi;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Coupons;
import backend.Store;
import user.ermao.errand.AppTest;
import user.ermao.errand.R;
import user.ermao.errand.activity.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Sharing to WeChat Moments from the drawer, and WeChat's answer granting a coupon. */
public class ShareTest extends AppTest {

    @Test
    public void momentsShareAnsweredByWeChatGrantsACoupon() throws Exception {
        Store.User u = loggedIn("13800000021");
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.item_wechat);
        Intent toWeChat = waitForStarted(home);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The SDK request is rebuilt from the outgoing intent's extras, which shows what the app
        // actually put in the intent.
        req.fromBundle(toWeChat.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://api.courier.example/login/regVip", ((WXWebpageObject) req.message.mediaObject).webpageUrl);

        // The reply echoes the request's transaction, as a real answer to this share would.
        WXEntryActivity entry = follow(answer(BaseResp.ErrCode.ERR_OK, req.transaction));
        // WXEntryActivity finishes once it has handled the reply, so waiting for that also waits
        // for the coupon request.
        waitUntil(entry::isFinishing);
        assertEquals("恭喜你，获得优惠券一张，进入我的优惠券查看金额", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Coupons.of(server).coupons.size());
        // The coupon belongs to the logged-in user, not just to some user.
        assertEquals(u.id, Coupons.of(server).coupons.get(0).userId);
    }

    // A second share the same day grants nothing; a cancelled share asks nothing.
    @Test
    public void onlyTheFirstShareOfTheDayGrantsACoupon() throws Exception {
        loggedIn("13800000022");
        // The transactions "a", "b" and "c" only need to be distinct strings; this test sends no
        // share request that they would have to match.
        WXEntryActivity first = follow(answer(BaseResp.ErrCode.ERR_OK, "a"));
        waitUntil(first::isFinishing);
        WXEntryActivity second = follow(answer(BaseResp.ErrCode.ERR_OK, "b"));
        waitUntil(second::isFinishing);
        // The second success shows a different toast, which indicates it took the no-coupon
        // branch.
        assertEquals("微信分享成功", ShadowToast.getTextOfLatestToast());
        WXEntryActivity cancelled = follow(answer(BaseResp.ErrCode.ERR_USER_CANCEL, "c"));
        assertEquals("取消了微信分享", ShadowToast.getTextOfLatestToast());
        // A cancel is checked without polling because it needs no server call before the activity
        // finishes.
        assertEquals(true, cancelled.isFinishing());
        assertEquals(1, Coupons.of(server).coupons.size());
    }

    /** WeChat's answer to a share, started the way WeChat starts it. */
    private Intent answer(int errCode, String transaction) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.transaction = transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // MMessageActV2.send builds the intent aimed at WXEntryActivity under the SDK token, and
        // Robolectric records that intent instead of delivering it.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "user.ermao.errand";
        args.targetClassName = WXEntryActivity.class.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = bundle;
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.send(app, args);
        // The recorded intent is taken from the application, and the SDK token is added again
        // under "wx_token_key" before the test starts the activity from it.
        return shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }
}
