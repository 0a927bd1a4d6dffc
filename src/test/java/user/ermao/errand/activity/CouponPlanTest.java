/*
 * Tests claiming coupons from the plan list against the in-process backend. A claimed plan shows
 * up in the user's own coupon list. An expired plan is left out, and a plan the user already holds
 * is drawn gray and refused a second time.
 */
package user.ermao.errand.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import backend.Coupons;
import backend.Store;
import user.ermao.errand.AppTest;
import user.ermao.errand.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Claiming a coupon from the plans. */
public class CouponPlanTest extends AppTest {

    @Test
    public void claimedCouponIsAmongMine() throws Exception {
        loggedIn("13800000031");
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.item_coupon_plan);
        CouponPlanActivity plans = follow(waitForStarted(home));
        RecyclerView rv = (RecyclerView) plans.findViewById(R.id.rv_coupon);
        // The list fills in later, so the adapter is polled until its five rows are present.
        waitUntil(() -> rv.getAdapter().getItemCount() == 5);
        View first = row(rv, 0);
        assertEquals("5", ((TextView) first.findViewById(R.id.tv_item_money)).getText().toString());
        first.performClick();
        waitUntil(() -> "领取成功！".equals(ShadowToast.getTextOfLatestToast()));

        click(home, R.id.item_coupon);
        CouponMineActivity mine = follow(waitForStarted(home));
        RecyclerView mineList = (RecyclerView) mine.findViewById(R.id.rv_coupon);
        // Exactly one row in the user's own list shows the claim stored one coupon.
        waitUntil(() -> mineList.getAdapter().getItemCount() == 1);
        assertEquals("5", ((TextView) row(mineList, 0).findViewById(R.id.tv_item_money)).getText().toString());
    }

    // A plan past its end is not offered; a claimed one shows as taken and is not given twice.
    @Test
    public void aPlanIsClaimedOnceWhileItRuns() throws Exception {
        Store.User u = loggedIn("13800000032");
        // This plan ended yesterday, and the list still holding five rows shows it is not offered.
        Coupons.of(server).addPlan("9", "0", 8, "过期券", "", LocalDate.now().minusDays(1).toString());
        // Tying a granted coupon to plan id "1" makes the user already hold that plan. The test
        // expects it to be the first row, drawn gray, while the second row stays blue.
        Coupons.of(server).grant(u, "0", 5, "新人通用券", LocalDate.now().toString(), LocalDate.now().toString()).planId = "1";
        CouponPlanActivity plans = start(CouponPlanActivity.class);
        RecyclerView rv = (RecyclerView) plans.findViewById(R.id.rv_coupon);
        waitUntil(() -> rv.getAdapter().getItemCount() == 5);
        View first = row(rv, 0);
        assertEquals(R.drawable.bg_round_gray, shadowOf(first.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_round_blue, shadowOf(row(rv, 1).getBackground()).getCreatedFromResId());
        first.performClick();
        assertEquals("您已领取过该优惠券", waitForAlert());
        // The count staying at one shows the refused click stored no second coupon.
        assertEquals(1, Coupons.of(server).coupons.size());
    }
}
