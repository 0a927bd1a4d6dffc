/*
 * Tests recharging: the plan list, a typed other amount, and the payment screen's "Recharge" flow.
 * Payments are read back from the server as Orders.Payment with kind, amount and gift, and the
 * balance is checked to stay unchanged when a payment fails. A typed amount of zero is refused by
 * the payment step rather than by the recharge screen.
 */
package user.ermao.errand.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Orders;
import backend.Store;
import user.ermao.errand.AppTest;
import user.ermao.errand.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recharging the balance: plans, another amount, and the payment screen's "Recharge" flow. */
public class RechargeTest extends AppTest {

    /**
     * Waits for five rows: position 1 holds the 100 plan and position 4 the "其他金额" entry.
     */
    private RecyclerView plans(RechargeActivity recharge) throws Exception {
        final RecyclerView list = recharge.findViewById(R.id.rv_recharge);
        waitUntil(() -> list.getChildCount() == 5);
        return list;
    }

    private String item(RecyclerView list, int i) {
        // Reads a plan row's money label.
        return ((TextView) list.getChildAt(i).findViewById(R.id.tv_item_money)).getText().toString();
    }

    @Test
    public void planIsPaidThroughThePaymentScreen() throws Exception {
        Store.User u = loggedIn("13800000001");
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.tv_recharge);
        RechargeActivity recharge = follow(waitForStarted(home));
        RecyclerView list = plans(recharge);
        assertEquals("充100\n送15", item(list, 1));
        assertEquals("其他金额", item(list, 4));
        list.getChildAt(1).performClick();
        click(recharge, R.id.btn_recharge);
        Intent next = waitForStarted(recharge);
        assertEquals("Recharge", next.getStringExtra("flag"));
        PaymentActivity pay = follow(next);
        assertEquals("100元", text(pay, R.id.tv_real_money));
        // Recharging hides payment from the balance.
        assertEquals(View.GONE, pay.findViewById(R.id.view_account).getVisibility());

        click(pay, R.id.view_ali);
        click(pay, R.id.btn_pay);
        assertEquals("支付失败", waitForToast());
        // A failed payment shows "支付失败" and closes the screen without opening anything else.
        assertTrue(pay.isFinishing());
        assertNull(shadowOf(pay).getNextStartedActivity()); // no order to show
        Orders.Payment p = Orders.of(server).lastPayment();
        assertEquals("recharge", p.kind);
        assertEquals(100, p.amount);
        // The server records the 100 plan's gift of 15, yet the balance stays 0 because the
        // payment failed.
        assertEquals(15, p.gift);
        assertEquals(0, u.balance);
    }

    @Test
    public void otherAmountIsTypedAndChecked() throws Exception {
        loggedIn("13800000001");
        RechargeActivity recharge = start(RechargeActivity.class);
        RecyclerView list = plans(recharge);
        click(recharge, R.id.btn_recharge);
        // Nothing has been chosen or typed yet, so the amount is empty.
        assertEquals("金额不能为空", ShadowToast.getTextOfLatestToast());

        // Picking "其他金额" reveals the amount field.
        list.getChildAt(4).performClick();
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.et_money).getVisibility());
        type(recharge, R.id.et_money, "30");
        click(recharge, R.id.btn_recharge);
        PaymentActivity pay = follow(waitForStarted(recharge));
        assertEquals("30元", text(pay, R.id.tv_real_money));
        click(pay, R.id.btn_pay); // by WeChat
        waitUntil(() -> Orders.of(server).lastPayment() != null);
        assertEquals(30, Orders.of(server).lastPayment().amount);
        // A typed amount carries no gift.
        assertEquals(0, Orders.of(server).lastPayment().gift);

        type(recharge, R.id.et_money, "0");
        click(recharge, R.id.btn_recharge);
        click(follow(waitForStarted(recharge)), R.id.btn_pay);
        // An amount of 0 still reaches the payment screen; paying it brings up "请输入正确的充值金额".
        assertEquals("请输入正确的充值金额", waitForAlert());
    }
}
