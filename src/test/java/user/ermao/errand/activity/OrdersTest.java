/*
 * Drives the order screens end to end against the test server and checks both what they show and
 * what the server ends up storing. Orders are placed straight through the server's HTTP routes
 * with place and post. Each test then moves an order into the state a screen branch needs with
 * setOrderStatus, taps through the list, detail, rating, cancel, tip or pay-again screens, and
 * reads the stored order or the user's balance back. Every test logs in its own mobile number.
 * Where an order is paid from the balance, the test sets that balance first.
 */
package user.ermao.errand.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import backend.Orders;
import backend.Store;
import user.ermao.errand.AppTest;
import user.ermao.errand.R;
import user.ermao.errand.fragment.SendFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Orders: the list, the detail and rating. */
public class OrdersTest extends AppTest {

    // A drawer entry opens the list on its tab; "去支付" hands the order to PaymentActivity.
    @Test
    public void drawerEntryListsItsTabAndGoPayOpensPayment() throws Exception {
        Store.User u = loggedIn("13800000011");
        // Funds only the balance-paid order on the next lines; the WeChat order stays unpaid, so
        // it alone is listed on the unpaid tab.
        u.balance = 100;
        String unpaid = place(u, "1", Orders.PAY_WECHAT);
        place(u, "1", Orders.PAY_BALANCE);
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.view_order_no_pay);
        OrderListActivity list = follow(waitForStarted(home));
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.rv_order);
        waitUntil(() -> rv.getAdapter().getItemCount() == 2); // the unpaid order and the load-more row
        View row = row(rv, 0);
        assertEquals("待支付", text(row, R.id.tv_status));
        assertEquals("帮我买", text(row, R.id.tv_type));
        assertEquals("王府井", text(row, R.id.tv_end_address));
        assertEquals("13800000099", text(row, R.id.tv_phone));
        // On an unpaid row tv_new_order acts as the pay button, as the started intent below shows.
        row.findViewById(R.id.tv_new_order).performClick();
        Intent pay = waitForStarted(list);
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("PayAgain", pay.getStringExtra("flag"));
        assertEquals(unpaid, pay.getStringExtra("ot_number"));

        server.store.login(u); // signed in on another phone: the next first page is refused
        click(list, R.id.tv_all);
        assertEquals("请先登录", waitForAlert());
        // Measuring and laying out forces the RecyclerView to bind children from the adapter as it
        // now stands, so a child count of zero shows the refused refresh emptied the list rather
        // than leaving the previous tab's rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        assertEquals(0, rv.getChildCount()); // no stale rows left to tap
    }

    @Test
    public void loadMoreAppendsTheNextPage() throws Exception {
        Store.User u = loggedIn("13800000012");
        // Placed first and so listed last: with eleven orders it is the one pushed onto the second
        // page.
        String oldest = place(u, "1", Orders.PAY_WECHAT);
        for (int i = 0; i < 10; i++) place(u, "1", Orders.PAY_WECHAT);
        OrderListActivity list = start(OrderListActivity.class);
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.rv_order);
        // Ten orders fill the first page and the load-more row makes eleven.
        waitUntil(() -> rv.getAdapter().getItemCount() == 11);
        assertEquals(View.VISIBLE, row(rv, 10).findViewById(R.id.view_load).getVisibility());
        row(rv, 10).findViewById(R.id.view_load).performClick();
        waitUntil(() -> rv.getAdapter().getItemCount() == 12);
        assertEquals(View.VISIBLE, row(rv, 11).findViewById(R.id.view_load).getVisibility());
        // After the append, position 10 holds the eleventh order, the oldest, and the load-more
        // row has moved to position 11.
        row(rv, 10).findViewById(R.id.root).performClick();
        assertEquals(oldest, waitForStarted(list).getStringExtra("ot_number"));
    }

    // The list's delete: an unpaid order and one awaiting receipt leave the list.
    @Test
    public void deleteTakesTheOrderOffTheList() throws Exception {
        Store.User u = loggedIn("13800000013");
        u.balance = 100;
        String unpaid = place(u, "1", Orders.PAY_WECHAT);
        // Paid from the balance and then forced to TO_RECEIVE, so the list holds one order of each
        // deletable kind; three rows counts the load-more row.
        String toReceive = place(u, "1", Orders.PAY_BALANCE);
        Orders.of(server).setOrderStatus(toReceive, Orders.TO_RECEIVE);
        OrderListActivity list = start(OrderListActivity.class);
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.rv_order);
        waitUntil(() -> rv.getAdapter().getItemCount() == 3);
        for (int left = 2; left >= 1; left--) {
            row(rv, 0).findViewById(R.id.tv_del_order).performClick();
            assertEquals("确定要删除吗？", waitForAlert());
            confirm();
            // left is the number of orders listed before this delete; after the first delete one
            // order and the load-more row remain, and after the last the load-more row goes too.
            int rows = left == 1 ? 0 : 2;
            waitUntil(() -> "删除订单成功".equals(ShadowToast.getTextOfLatestToast()) && rv.getAdapter().getItemCount() == rows);
            // Clears the toast so the next round cannot pass on the previous round's "删除订单成功".
            ShadowToast.reset();
        }
        assertTrue(Orders.of(server).order(toReceive).deleted);
        assertTrue(Orders.of(server).order(unpaid).deleted);
        // The unpaid order is also moved to CANCELLED, not only flagged as deleted.
        assertEquals(Orders.CANCELLED, Orders.of(server).order(unpaid).status);
    }

    // "Order again": the broadcast closes the list and the home screen opens that order form.
    @Test
    public void orderAgainOpensItsFormOnHome() throws Exception {
        Store.User u = loggedIn("13800000014");
        u.balance = 100;
        // "5" places a send order, which is then marked DONE so its row offers "再来一单".
        Orders.of(server).setOrderStatus(place(u, "5", Orders.PAY_BALANCE), Orders.DONE);
        // Built through a controller so home can be paused while the list is in front and resumed
        // afterwards.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        click(home, R.id.view_order_all);
        Intent listIntent = waitForStarted(home);
        controller.pause();
        OrderListActivity list = follow(listIntent);
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.rv_order);
        waitUntil(() -> rv.getAdapter().getItemCount() == 2);
        View row = row(rv, 0);
        assertEquals("已完成", text(row, R.id.tv_status));
        assertEquals(View.GONE, row.findViewById(R.id.tv_del_order).getVisibility());
        assertEquals("再来一单", text(row, R.id.tv_new_order));
        row.findViewById(R.id.tv_new_order).performClick();
        assertTrue(list.isFinishing());
        // Runs the work posted on the main looper, including the broadcast sent by the click,
        // before home is resumed.
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        waitUntil(() -> {
            // SendFragment is looked up by its class name as tag; it must be added and not hidden.
            Fragment f = home.getFragmentManager().findFragmentByTag(SendFragment.class.getName());
            return f != null && f.isAdded() && !f.isHidden();
        });
        assertEquals(home.getResources().getColor(R.color.colorHome), ((TextView) home.findViewById(R.id.tv_send)).getCurrentTextColor());
    }

    // A finished order is rated from the list and is then shown as rated.
    @Test
    public void ratingAFinishedOrderShowsItRated() throws Exception {
        Store.User u = loggedIn("13800000015");
        u.balance = 100;
        String number = place(u, "1", Orders.PAY_BALANCE);
        Orders.of(server).setOrderStatus(number, Orders.DONE);
        OrderListActivity list = start(OrderListActivity.class);
        // Switches to the finished tab before the rows are counted.
        click(list, R.id.tv_over);
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.rv_order);
        waitUntil(() -> rv.getAdapter().getItemCount() == 2);
        View rate = row(rv, 0).findViewById(R.id.tv_comment);
        assertEquals(View.VISIBLE, rate.getVisibility());
        rate.performClick();
        Intent commentIntent = waitForStarted(list);
        CommentActivity comment = follow(commentIntent);
        Orders.Order o = Orders.of(server).order(number);
        assertEquals(o.runnerName, text(comment, R.id.tv_name));
        ((com.hedgehog.ratingbar.RatingBar) comment.findViewById(R.id.ratingbar)).setStar(5);
        assertEquals("至臻完美", text(comment, R.id.tv_comment));
        // The ampersand and plus would split or turn into a space in a form body if left
        // unencoded; the stored comment must match exactly.
        type(comment, R.id.et_comment, "准时 & 快+好");
        click(comment, R.id.btn_ok);
        waitUntil(comment::isFinishing);
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
        assertTrue(o.rated);
        assertEquals(5, o.score);
        assertEquals("准时 & 快+好", o.comment);

        // setClass changes commentIntent itself; the fresh list fetches its first page again, now
        // with the order rated.
        OrderListActivity again = start(OrderListActivity.class, commentIntent.setClass(list, OrderListActivity.class));
        RecyclerView rv2 = (RecyclerView) again.findViewById(R.id.rv_order);
        waitUntil(() -> rv2.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, row(rv2, 0).findViewById(R.id.tv_comment).getVisibility());
    }

    // Refusals are shown: a second rating keeps the rating screen; a deleted order has no detail.
    @Test
    public void refusalsAreShown() throws Exception {
        Store.User u = loggedIn("13800000010");
        u.balance = 100;
        String rated = place(u, "1", Orders.PAY_BALANCE);
        Orders.of(server).setOrderStatus(rated, Orders.DONE);
        // Rates the order through the server route, so the app's submission below is a second
        // rating.
        post("/commentOrder", "token", u.token, "ot_number", rated, "score", "4", "content", "");
        CommentActivity comment = start(CommentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("ot_number", rated));
        click(comment, R.id.btn_ok);
        assertEquals("订单已评价", waitForAlert());
        // The refusal leaves the rating screen open instead of finishing it.
        assertFalse(comment.isFinishing());

        String deleted = place(u, "1", Orders.PAY_WECHAT);
        // Cancelling an unpaid order through the route removes it, so the detail screen gets
        // "订单不存在".
        post("/orderCancel", "token", u.token, "ot_number", deleted);
        start(OrderDetail2Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderDetail2Activity.class).putExtra("ot_number", deleted));
        assertEquals("订单不存在", waitForAlert());
    }

    // The detail of a waiting order, its map and wave, and polling that follows the server.
    @Test
    public void detailShowsTheOrderAndFollowsTheServer() throws Exception {
        Store.User u = loggedIn("13800000016");
        u.balance = 100;
        String number = place(u, "1", Orders.PAY_BALANCE);
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.view_order_no_answer);
        OrderListActivity list = follow(waitForStarted(home));
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.rv_order);
        waitUntil(() -> rv.getAdapter().getItemCount() == 2);
        // A waiting order's row hides tv_new_order.
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.tv_new_order).getVisibility());
        row(rv, 0).findViewById(R.id.root).performClick();
        OrderDetail2Activity detail = follow(waitForStarted(list));
        waitUntil(() -> "待接单".equals(text(detail, R.id.tv_status)));
        Orders.Order o = Orders.of(server).order(number);
        assertEquals(number, text(detail, R.id.tv_order_number));
        assertEquals("帮我买", text(detail, R.id.tv_type));
        assertEquals("天安门", text(detail, R.id.tv_start_address));
        assertEquals("王府井", text(detail, R.id.tv_end_address));
        // Expects the distance with one decimal, written with a dot under Locale.US; a distance of
        // 1.26 must read "1.3公里".
        assertEquals(String.format(Locale.US, "%.1f公里", o.distance), text(detail, R.id.tv_mil));
        assertEquals(o.real() + "元", text(detail, R.id.tv_total_money));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bmapView).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.wave_view).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_add_money).getVisibility());
        // The popup is read from the private field popupWindow by reflection.
        PopupWindow pop = ReflectionHelpers.getField(detail, "popupWindow");
        assertTrue(pop.isShowing());
        click(detail, R.id.view_close_show); // the map's toggle hides it with its popup
        // Lets one second of delayed main-looper work run, so the hide has finished before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(pop.isShowing());

        Orders.of(server).setOrderStatus(number, Orders.UNDERWAY);
        // Advancing the main looper by ten seconds lets the detail's polling request run and pick
        // up the new status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil(() -> "进行中".equals(text(detail, R.id.tv_status)));
        assertEquals(o.runnerName, text(detail, R.id.tv_run_name));
        assertEquals(o.runnerMobile, text(detail, R.id.tv_run_phone));
        // Once underway, the map and the tip button are hidden and the runner's details show.
        assertEquals(View.GONE, detail.findViewById(R.id.bmapView).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tv_add_money).getVisibility());
    }

    // Cancelling a waiting order refunds the balance; an underway one then dials its runner.
    @Test
    public void cancelRefundsOrDialsTheRunner() throws Exception {
        Store.User u = loggedIn("13800000017");
        u.balance = 100;
        String waiting = place(u, "1", Orders.PAY_BALANCE);
        OrderDetail2Activity detail = detail(waiting, "待接单");
        click(detail, R.id.tv_cancel_order);
        assertEquals("确定要取消订单吗？", waitForAlert());
        confirm();
        waitUntil(detail::isFinishing);
        assertEquals("取消订单成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Orders.CANCELLED, Orders.of(server).order(waiting).status);
        // The order's price went back to the balance, which reads 100 again.
        assertEquals(100, u.balance);

        String underway = place(u, "1", Orders.PAY_BALANCE);
        Orders.of(server).setOrderStatus(underway, Orders.UNDERWAY);
        String runner = Orders.of(server).order(underway).runnerMobile;
        OrderDetail2Activity detail2 = detail(underway, "进行中");
        click(detail2, R.id.tv_cancel_order);
        // Cancelling an underway order first shows the runner's number at the end of the alert.
        assertTrue(waitForAlert().endsWith("跑男电话：" + runner));
        confirm();
        waitUntil(detail2::isFinishing);
        // Confirming starts a dial intent to that number.
        Intent dial = shadowOf(detail2).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + runner, dial.getData().toString());
        assertEquals(Orders.CANCELLED, Orders.of(server).order(underway).status);
        // The underway cancel refunds the balance as well.
        assertEquals(100, u.balance);
    }

    // Tip: the picked amount goes through PaymentActivity "Express" and shows on the detail.
    @Test
    public void tipPaidFromTheBalanceIsShown() throws Exception {
        Store.User u = loggedIn("13800000018");
        u.balance = 100;
        String number = place(u, "1", Orders.PAY_BALANCE);
        // The balance after the order has been paid, the base for the tip's debit.
        int left = u.balance;
        OrderDetail2Activity detail = detail(number, "待接单");
        click(detail, R.id.tv_add_money);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.np_money)).setValue(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_money_ok).performClick();
        Intent tip = waitForStarted(detail);
        assertEquals("Express", tip.getStringExtra("flag"));
        assertEquals("15", tip.getStringExtra("pay_money"));
        PaymentActivity payment = follow(tip);
        // view_account picks payment from the balance.
        click(payment, R.id.view_account);
        click(payment, R.id.btn_pay);
        // A successful tip payment reopens the detail, which shows the tip in tv_other_money.
        OrderDetail2Activity after = follow(waitForStarted(payment));
        waitUntil(() -> "15元".equals(text(after, R.id.tv_other_money)));
        assertEquals(left - 15, u.balance);
    }

    // Pay again: an unpaid order's detail offers payment; paid from the balance it waits.
    @Test
    public void payAgainFromTheDetail() throws Exception {
        Store.User u = loggedIn("13800000019");
        String number = place(u, "1", Orders.PAY_WECHAT);
        // Set after placing; the WeChat order is unpaid either way, and this 50 is what pay-again
        // draws on.
        u.balance = 50;
        OrderDetail2Activity detail = detail(number, "待支付");
        // An unpaid order's detail shows the pay panel and hides the waiting panel.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.view_order_no_pay).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.view_order_no_answer).getVisibility());
        click(detail, R.id.tv_do_pay);
        PaymentActivity payment = follow(waitForStarted(detail));
        Orders.Order o = Orders.of(server).order(number);
        // The payment screen fills in the price asynchronously, so the test waits for o.real()
        // with "元".
        waitUntil(() -> (o.real() + "元").equals(text(payment, R.id.tv_real_money)));
        click(payment, R.id.view_account);
        click(payment, R.id.btn_pay);
        OrderDetail2Activity after = follow(waitForStarted(payment));
        waitUntil(() -> "待接单".equals(text(after, R.id.tv_status)));
        // Paying moves the order to "待接单" and takes o.real() from the balance.
        assertEquals(50 - o.real(), u.balance);
    }

    /**
     * Opens the detail for an order number and returns only once tv_status shows the expected
     * status, so callers start from loaded data.
     */
    private OrderDetail2Activity detail(String number, String status) throws Exception {
        OrderDetail2Activity detail = start(OrderDetail2Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderDetail2Activity.class).putExtra("ot_number", number));
        waitUntil(() -> status.equals(text(detail, R.id.tv_status)));
        return detail;
    }

    /**
     * Presses the positive button of the most recent AlertDialog; call it only after waitForAlert
     * has seen the dialog.
     */
    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reads the text of a TextView found under v.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Places a buy ("1") or send ("5") order through the server's routes; returns its number. */
    private String place(Store.User u, String goods, int payType) throws Exception {
        // Step 1 prices a trip between two fixed coordinates and returns a temp_key; step 2 turns
        // that key into an order.
        JsonObject price = post("/preOrderStep1", "token", u.token, "gi_id", goods, "date_type", "0",
                "start_lat", "39.9087", "start_lng", "116.3975", "end_lat", "39.9149", "end_lng", "116.4109");
        // These addresses and the end mobile are the ones the list and detail tests expect to see.
        JsonObject placed = post("/preOrderStep2", "token", u.token, "temp_key", price.get("temp_key").getAsString(),
                "pay_type", String.valueOf(payType), "end_adr", "王府井", "end_man", "张三", "end_mobile", "13800000099",
                "start_adr", "天安门", "start_man", "李四", "start_mobile", "13800000098");
        return placed.get("ot_number").getAsString();
    }

    private JsonObject post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            // Fields alternate name and value; only values are URL-encoded, and an odd count reads
            // past the end of the array. ("token", "a b") becomes "token=a+b".
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        // Writing a body makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // An HTTP error status throws here and fails the test.
        try (InputStream in = c.getInputStream()) {
            JsonObject answer = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            // Anything but code 0 fails, with the whole answer as the message.
            assertEquals(answer.toString(), 0, answer.get("code").getAsInt());
            return answer.getAsJsonObject("data");
        }
    }
}
