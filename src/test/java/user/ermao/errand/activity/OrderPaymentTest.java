/*
 * Tests that place orders from the buy, send, pick and queue forms on the logged-in home screen,
 * price them, pay them and apply coupons against the in-process backend. The home activity and the
 * current form's root view are shared in fields. openForm must run first, and the helpers that
 * fill fields, pick addresses or submit act on the form it opened last. Screens that return a
 * result are not shown; the test reads the intent home started and hands back a result of its own.
 * Balance payments complete, while WeChat and Alipay leave orders unpaid to be paid again by
 * number.
 */
package user.ermao.errand.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;

import backend.Coupons;
import backend.Orders;
import backend.Store;
import user.ermao.errand.AppTest;
import user.ermao.errand.R;
import user.ermao.errand.bean.AddressBean;
import user.ermao.errand.fragment.BuyFragment;
import user.ermao.errand.fragment.LineFragment;
import user.ermao.errand.fragment.PickFragment;
import user.ermao.errand.fragment.SendFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Placing orders from the four home forms, paying them, the breakdown and coupons. */
public class OrderPaymentTest extends AppTest {

    /**
     * One mobile serves every test; each test logs it in again.
     */
    private static final String MOBILE = "13800000001";
    /**
     * Null at the start of each test, since JUnit makes a fresh instance per test. It is set by
     * the first openForm and reused, so later tabs open on the same screen.
     */
    private HomeActivity home;
    /**
     * Root view of the form fragment opened last; every openForm replaces it.
     */
    private View form;

    /** Opens a form tab on the logged-in home screen and waits for its goods. */
    private void openForm(int tab, Class<? extends Fragment> type) throws Exception {
        if (home == null) home = start(HomeActivity.class);
        click(home, tab);
        final Fragment[] f = new Fragment[1];
        // Polls until the fragment, tagged with its class name, is attached and its goods list has
        // at least one row, since the goods arrive later.
        waitUntil(() -> (f[0] = home.getFragmentManager().findFragmentByTag(type.getName())) != null
                && ((RecyclerView) f[0].getView().findViewById(R.id.rv_goods)).getChildCount() > 0);
        form = f[0].getView();
    }

    /** Taps a form view that asks another screen for a result, and hands that screen's answer back. */
    private void answer(int id, Class<?> screen, Intent result) {
        form.findViewById(id).performClick();
        Intent asked = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), asked.getComponent().getClassName());
        // The result is delivered against the same request intent, so the form receives it as the
        // answer to that request.
        shadowOf(home).receiveResult(asked, 2, result);
    }

    /** What AddressSetActivity returns for a point picked on the map. */
    private void pickOnMap(int id, String district, String lat, String lng) {
        // Only city, district and coordinates come back. The form shows them joined: "北京市" and
        // "海淀区中关村" give "北京市海淀区中关村", as buyFormPricesPickedGoodsAndTip asserts.
        answer(id, AddressSetActivity.class, new Intent().putExtra("city", "北京市")
                .putExtra("district", district).putExtra("lat", lat).putExtra("lng", lng));
    }

    /** What AddressActivity returns in choose mode for a saved address. */
    private void pickSaved(int id, String adr, String mobile, String lat, String lng) {
        // The saved address travels as a Serializable extra under "address", with its details
        // fixed to "1号".
        AddressBean a = new AddressBean();
        a.va_adr = adr;
        a.va_adr_details = "1号";
        a.va_mobile = mobile;
        a.va_lat = lat;
        a.va_lng = lng;
        Bundle b = new Bundle();
        b.putSerializable("address", a);
        answer(id, AddressActivity.class, new Intent().putExtras(b));
    }

    private String formText(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private void typeInForm(int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /** Presses the form's order button and opens the payment screen it starts. */
    private PaymentActivity submit() throws Exception {
        form.findViewById(R.id.tv_pay).performClick();
        Intent next = waitForStarted(home);
        // "Order" marks a fresh order; payAgain and the tip test start the same screen with
        // "PayAgain" and "Express".
        assertEquals("Order", next.getStringExtra("flag"));
        return follow(next);
    }

    /** A buy order to one point on the map, on the payment screen. */
    private PaymentActivity buyOrder() throws Exception {
        openForm(R.id.tv_buy, BuyFragment.class);
        pickOnMap(R.id.tv_end_address, "海淀区中关村", "39.9", "116.4");
        return submit();
    }

    private PaymentActivity payAgain(String number) {
        // Only the order number is passed, so the amount shown must come from the server.
        return start(PaymentActivity.class, new Intent(home, PaymentActivity.class)
                .putExtra("ot_number", number).putExtra("flag", "PayAgain"));
    }

    /** Waits for a payment screen's text to show an amount. */
    private String waitForMoney(final PaymentActivity pay, int id) throws Exception {
        // Polls until the text holds any digit, for example "8元" or "账户余额：¥20", since amounts
        // arrive from the server.
        waitUntil(() -> text(pay, id).matches(".*\\d.*"));
        return text(pay, id);
    }

    private boolean sdkLog(String msg) {
        // An exact message under the WeChat SDK's tag is the only sign that a payment request
        // reached it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            if (item.msg.equals(msg)) return true;
        }
        return false;
    }

    private Orders orders() {
        return Orders.of(server);
    }

    /** Confirms the shown picker dialog, tomorrow at the time it offers. */
    private String pickTomorrow() {
        form.findViewById(R.id.tv_time).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.np_date)).setValue(1);
        int h = ((NumberPicker) dialog.findViewById(R.id.np_hour)).getValue();
        int m = ((NumberPicker) dialog.findViewById(R.id.np_min)).getValue();
        dialog.findViewById(R.id.tv_time_ok).performClick();
        // Hour and minute are shown without zero padding: 9 and 5 give "明天 9:5".
        assertEquals("明天 " + h + ":" + m, formText(R.id.tv_time));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        // The same moment is rebuilt in local time as "yyyy-MM-dd HH:mm", the form in which the
        // stored order's takeDate is compared.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime());
    }

    @Test
    public void buyFormPricesPickedGoodsAndTip() throws Exception {
        loggedIn(MOBILE);
        openForm(R.id.tv_buy, BuyFragment.class);
        RecyclerView goods = form.findViewById(R.id.rv_goods);
        // The buy form offers four goods types; the fourth is the bulky one, which adds 5.
        assertEquals(4, goods.getChildCount());
        View big = goods.getChildAt(3);
        assertEquals("大件", ((TextView) big.findViewById(R.id.tv_goods)).getText().toString());
        big.findViewById(R.id.iv_goods).performClick();
        typeInForm(R.id.et_extra_money, "3");
        pickOnMap(R.id.tv_end_address, "海淀区中关村", "39.9", "116.4");
        assertEquals("北京市海淀区中关村", formText(R.id.tv_end_address));
        PaymentActivity pay = submit();
        assertEquals("16元", text(pay, R.id.tv_real_money)); // start 8 + goods 5 + tip 3
    }

    @Test
    public void sendFormPricesTheDistance() throws Exception {
        loggedIn(MOBILE);
        openForm(R.id.tv_send, SendFragment.class);
        // The two points differ by 0.04 degrees of latitude on one longitude, about 4.4 km.
        pickOnMap(R.id.tv_start_address, "东城区王府井", "39.94", "116.4");
        pickOnMap(R.id.tv_end_address, "东城区天安门", "39.9", "116.4");
        typeInForm(R.id.et_start_phone, "13900000009");
        PaymentActivity pay = submit();
        assertEquals("12元", text(pay, R.id.tv_real_money)); // 4.4 km: start 8 + 2 km over 3 km * 2
        assertEquals("13900000009", pay.getIntent().getStringExtra("start_mobile"));
    }

    @Test
    public void pickFormTakesSavedAddressesAndTheirPhones() throws Exception {
        loggedIn(MOBILE);
        openForm(R.id.tv_pick, PickFragment.class);
        pickSaved(R.id.tv_start_address_used, "北京站", "13900000007", "39.9", "116.4");
        pickSaved(R.id.tv_end_address_used, "北京市海淀区", "13900000008", "39.9", "116.4");
        assertEquals("13900000007", formText(R.id.et_start_phone));
        PaymentActivity pay = submit();
        // Both saved addresses sit at the same coordinates, so no distance is charged and only the
        // start price of 8 remains.
        assertEquals("8元", text(pay, R.id.tv_real_money));
        assertEquals("13900000008", pay.getIntent().getStringExtra("end_mobile"));
    }

    @Test
    public void contactWithoutNumberLeavesThePhoneEmpty() throws Exception {
        loggedIn(MOBILE);
        // Registers the contacts provider from AddressTest so the contact URI handed back can be
        // resolved.
        Robolectric.setupContentProvider(AddressTest.Contacts.class, "com.android.contacts");
        openForm(R.id.tv_buy, BuyFragment.class);
        Uri noNumber = Uri.parse("content://com.android.contacts/contacts/8");
        form.findViewById(R.id.iv_end_phone_used).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(noNumber));
        assertEquals("", formText(R.id.et_end_phone));
        // getPhoneContacts returns name then number. A null number leaves the phone field empty
        // rather than failing.
        assertArrayEquals(new String[]{"王五", null}, home.getPhoneContacts(noNumber));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void timePickersOfferHoursUpTo23() throws Exception {
        loggedIn(MOBILE);
        int[] tabs = {R.id.tv_buy, R.id.tv_send, R.id.tv_pick, R.id.tv_line};
        // A raw class array needs the unchecked suppression; tabs and types are paired by index.
        Class<? extends Fragment>[] types = new Class[]{BuyFragment.class, SendFragment.class, PickFragment.class, LineFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            openForm(tabs[i], types[i]);
            form.findViewById(R.id.tv_time).performClick();
            // Every form's hour picker must reach 23.
            assertEquals(23, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.np_hour)).getMaxValue());
        }
    }

    @Test
    public void lineFormPricesTheQueueTime() throws Exception {
        loggedIn(MOBILE);
        openForm(R.id.tv_line, LineFragment.class);
        pickOnMap(R.id.tv_end_address, "协和医院", "39.9", "116.4");
        form.findViewById(R.id.tv_line_time).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.np_line_hour)).setValue(1);
        ((NumberPicker) dialog.findViewById(R.id.np_line_min)).setValue(1);
        dialog.findViewById(R.id.tv_line_time_ok).performClick();
        assertEquals("1小时30分钟", formText(R.id.tv_line_time));
        PaymentActivity pay = submit();
        assertEquals("25元", text(pay, R.id.tv_real_money)); // start 10 + 3 half hours * 5
    }

    @Test
    public void balancePaymentTakesTheBalanceAndOpensTheOrder() throws Exception {
        Store.User u = loggedIn(MOBILE);
        // The balance is set on the store record. Paying the 8 from it must leave 42.
        u.balance = 50;
        openForm(R.id.tv_buy, BuyFragment.class);
        String take = pickTomorrow();
        // The remark holds a space and an ampersand and is compared verbatim with the stored
        // order, so it must reach the server intact.
        typeInForm(R.id.et_remark, "买两份 谢谢&");
        pickOnMap(R.id.tv_end_address, "海淀区中关村", "39.9", "116.4");
        PaymentActivity pay = submit();
        assertEquals("账户余额：¥50", waitForMoney(pay, R.id.tv_account_money));
        // Selecting the balance row switches away from the preselected WeChat method.
        click(pay, R.id.view_account);
        click(pay, R.id.btn_pay);
        Intent detail = waitForStarted(pay);
        Orders.Order o = orders().latest(u);
        assertEquals(OrderDetail2Activity.class.getName(), detail.getComponent().getClassName());
        assertEquals(o.number, detail.getStringExtra("ot_number"));
        // The payment screen finishes itself once it opens the order detail.
        assertTrue(pay.isFinishing());
        assertEquals(Orders.WAITING, o.status);
        assertEquals(42, u.balance);
        assertEquals(take, o.takeDate);
        assertEquals("北京市海淀区中关村", o.endAdr);
        assertEquals("买两份 谢谢&", o.remark);
        assertEquals(MOBILE, o.endMobile);
    }

    @Test
    public void tooLowBalanceLeavesTheOrderToPayAgain() throws Exception {
        Store.User u = loggedIn(MOBILE);
        PaymentActivity pay = buyOrder();
        // A balance of 0 is below the 8 due, so the screen marks it short and paying is refused
        // with an alert.
        assertEquals("账户余额：¥0，余额不足", waitForMoney(pay, R.id.tv_account_money));
        click(pay, R.id.view_account);
        click(pay, R.id.btn_pay);
        assertEquals("账户余额不足，请充值或者选择其他支付方式", waitForAlert());
        Orders.Order o = orders().latest(u);
        assertEquals(Orders.UNPAID, o.status);

        // After topping up the store balance, the same order is paid by number: 20 − 8 leaves 12.
        u.balance = 20;
        PaymentActivity again = payAgain(o.number);
        assertEquals("8元", waitForMoney(again, R.id.tv_real_money));
        assertEquals("账户余额：¥20", waitForMoney(again, R.id.tv_account_money));
        click(again, R.id.view_account);
        click(again, R.id.btn_pay);
        assertEquals(o.number, waitForStarted(again).getStringExtra("ot_number"));
        assertEquals(Orders.WAITING, o.status);
        assertEquals(12, u.balance);
    }

    @Test
    public void weChatAndAlipayPaymentsStayUnpaid() throws Exception {
        Store.User u = loggedIn(MOBILE);
        u.balance = 50;
        PaymentActivity pay = buyOrder();
        click(pay, R.id.btn_pay); // WeChat is preselected
        // the PayReq reaches the WeChat SDK, which stops there without WeChat's app
        waitUntil(() -> sdkLog("sendReq failed for wechat app signature check failed"));
        Orders.Order o = orders().latest(u);
        Orders.Payment p = orders().lastPayment();
        assertEquals(o.number, p.orderNumber);
        // The backend holds a payment of 8 for this order even though the order stays unpaid.
        assertEquals(8, p.amount);
        assertEquals(Orders.UNPAID, o.status);
        // The WeChat attempt starts no further screen.
        assertNull(shadowOf(pay).getNextStartedActivity());

        PaymentActivity again = payAgain(o.number);
        waitForMoney(again, R.id.tv_account_money);
        click(again, R.id.view_ali);
        click(again, R.id.btn_pay);
        assertEquals("支付失败", waitForToast());
        // After the failed Alipay attempt, a screen is still started for the same order number.
        assertEquals(o.number, waitForStarted(again).getStringExtra("ot_number"));
        assertEquals(Orders.UNPAID, o.status);
        // Neither attempt touched the balance.
        assertEquals(50, u.balance);
    }

    @Test
    public void tipIsRefusedForAFinishedOrder() throws Exception {
        Store.User u = loggedIn(MOBILE);
        u.balance = 30;
        PaymentActivity pay = buyOrder();
        click(pay, R.id.view_account);
        click(pay, R.id.btn_pay); // from the balance: 8 paid
        String number = waitForStarted(pay).getStringExtra("ot_number");
        // The order is marked done in the backend, then a tip of 10 is tried on it by balance.
        orders().setOrderStatus(number, Orders.DONE);
        PaymentActivity late = start(PaymentActivity.class, new Intent(home, PaymentActivity.class)
                .putExtra("ot_number", number).putExtra("pay_money", "10").putExtra("flag", "Express"));
        click(late, R.id.view_account);
        click(late, R.id.btn_pay);
        assertEquals("当前订单状态不能加小费", waitForAlert());
        // The refused tip takes nothing: 30 − 8 from the first payment leaves 22.
        assertEquals(22, u.balance);
    }

    private void orderExpecting(String toast) {
        form.findViewById(R.id.tv_pay).performClick();
        // Local refusals show their toast at once, so the latest toast is read without waiting.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formsCheckTheirFieldsAndShowServerRefusals() throws Exception {
        loggedIn(MOBILE);
        openForm(R.id.tv_send, SendFragment.class);
        // The send form checks the receiving phone, receiving address, sending phone and sending
        // address in that order, so each fix uncovers the next refusal. A seven-digit phone is
        // refused first.
        typeInForm(R.id.et_end_phone, "1380000");
        orderExpecting("请检查收货电话");
        typeInForm(R.id.et_end_phone, MOBILE);
        orderExpecting("收货地址不能为空");
        pickOnMap(R.id.tv_end_address, "东城区天安门", "39.9", "116.4");
        orderExpecting("请检查发货电话");
        typeInForm(R.id.et_start_phone, "13900000009");
        orderExpecting("发货地址不能为空");
        pickOnMap(R.id.tv_start_address, "上海市黄浦区", "31.23", "121.47");
        form.findViewById(R.id.tv_pay).performClick();
        // The distance refusal comes back from the server as an alert, so it is awaited, then
        // dismissed before the queue form is tried.
        assertEquals("距离过远，暂不支持", waitForAlert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        openForm(R.id.tv_line, LineFragment.class);
        pickOnMap(R.id.tv_end_address, "协和医院", "39.9", "116.4");
        orderExpecting("排队时长不能为空");
        form.findViewById(R.id.tv_line_time).performClick();
        // Confirming the untouched queue picker gives zero time. It passes the empty check but is
        // refused as incorrect.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_line_time_ok).performClick(); // 0小时0分钟
        form.findViewById(R.id.tv_pay).performClick();
        assertEquals("排队时长不正确", waitForAlert());
        // None of the refused submissions started the payment screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void breakdownShowsEachPartOfThePrice() throws Exception {
        Store.User u = loggedIn(MOBILE);
        Coupons.Coupon k = Coupons.of(server).grant(u, "0", 5, "通用券", LocalDate.now().toString(), LocalDate.now().toString());
        openForm(R.id.tv_send, SendFragment.class);
        pickOnMap(R.id.tv_start_address, "东城区王府井", "39.94", "116.4");
        pickOnMap(R.id.tv_end_address, "东城区天安门", "39.9", "116.4");
        typeInForm(R.id.et_start_phone, "13900000009");
        typeInForm(R.id.et_extra_money, "3");
        // The general coupon worth 5 is handed back to the form as if picked from the coupon
        // screen.
        answer(R.id.tv_coupon, CouponMineActivity.class, new Intent().putExtra("vc_id", k.id).putExtra("ct_money", "5"));
        PaymentActivity pay = submit();
        click(pay, R.id.tv_detail);
        PaymentDetailActivity detail = follow(waitForStarted(pay));
        // Breakdown for 4.4 km: start 8, distance 4, tip 3, coupon −5, total 8 + 4 + 3 − 5 = 10.
        assertEquals("预计4.4公里", text(detail, R.id.tv_distance));
        assertEquals("+ ¥8", text(detail, R.id.tv_start_money));
        assertEquals("+ ¥4", text(detail, R.id.tv_increase_money));
        assertEquals("+ ¥3", text(detail, R.id.tv_express_money));
        assertEquals("- ¥5", text(detail, R.id.tv_ct_money));
        assertEquals("¥10", text(detail, R.id.tv_real_money));

        click(pay, R.id.btn_pay); // by WeChat: placed, unpaid
        waitUntil(() -> orders().latest(u) != null);
        PaymentActivity again = payAgain(orders().latest(u).number);
        waitForMoney(again, R.id.tv_account_money);
        click(again, R.id.tv_detail);
        detail = follow(waitForStarted(again));
        assertEquals("+ ¥12", text(detail, R.id.tv_start_money)); // start and distance together
        assertEquals("+ ¥3", text(detail, R.id.tv_express_money));
        assertEquals("- ¥5", text(detail, R.id.tv_ct_money));
        assertEquals("¥10", text(detail, R.id.tv_real_money));
    }

    @Test
    public void myCouponsOfferFittingCouponsForTheOrder() throws Exception {
        Store.User u = loggedIn(MOBILE);
        Coupons c = Coupons.of(server);
        String today = LocalDate.now().toString();
        // The three coupons are a buy-type 3, a send-type 4 and a used general 5. Only the first
        // fits an unused buy order.
        Coupons.Coupon buy = c.grant(u, "1", 3, "帮我买优惠券", today, today);
        c.grant(u, "2", 4, "帮我送优惠券", today, today); // another order type
        c.grant(u, "0", 5, "通用券", today, today).used = true;
        openForm(R.id.tv_buy, BuyFragment.class);
        pickOnMap(R.id.tv_end_address, "海淀区中关村", "39.9", "116.4");
        form.findViewById(R.id.tv_coupon).performClick();
        Intent asked = shadowOf(home).getNextStartedActivity();
        // The buy form asks for coupons of type 1, matching the type "1" the buy coupon was
        // granted with.
        assertEquals(1, asked.getIntExtra("vc_type", -1));
        CouponMineActivity mine = follow(asked);
        final RecyclerView list = mine.findViewById(R.id.rv_coupon);
        // The can-use list shows just the buy coupon; the send-type and used coupons are left out.
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("3", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_money)).getText().toString());
        click(mine, R.id.tv_used);
        waitUntil(() -> ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_money)).getText().toString().equals("5"));
        list.getChildAt(0).performClick(); // a used coupon is not picked
        assertFalse(mine.isFinishing());
        click(mine, R.id.tv_can_use);
        waitUntil(() -> ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_money)).getText().toString().equals("3"));
        list.getChildAt(0).performClick();
        assertTrue(mine.isFinishing());
        assertEquals(buy.id, shadowOf(mine).getResultIntent().getStringExtra("vc_id"));
        // The coupon screen's real result is relayed to home by hand, since no screen is actually
        // stacked.
        shadowOf(home).receiveResult(asked, shadowOf(mine).getResultCode(), shadowOf(mine).getResultIntent());
        assertEquals("3", formText(R.id.tv_coupon));

        PaymentActivity pay = submit();
        // Start 8 less the coupon of 3 gives 5.
        assertEquals("5元", text(pay, R.id.tv_real_money));
        click(pay, R.id.btn_pay);
        waitUntil(() -> orders().latest(u) != null);
        // Placing the order marks the coupon used in the backend, though the WeChat payment does
        // not complete.
        assertTrue(buy.used);
    }
}
