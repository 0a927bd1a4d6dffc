/*
 * Drives the address screens against the per-test server from AppTest: the list opened from home,
 * the editor with map search and contact picking, field checks, delete in manage mode, choosing an
 * address for the order form, and the map pickers with history and stars. Each test seeds the
 * server's user with saved() and history(), starts screens, and follows recorded intents by hand,
 * since Robolectric only records a started activity; results go back through receiveResult. Rows
 * are read after rows() forces a layout, and rowText() joins a row's text views, so expected
 * strings are concatenations. Answers come from server threads, so checks wait through waitUntil.
 */
package user.ermao.errand.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Store;
import user.ermao.errand.AppTest;
import user.ermao.errand.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The address list, editor, delete, choice for an order, and the map pickers. */
public class AddressTest extends AppTest {

    @Test
    public void homeOpensListWithHomeCompanyAndStarred() throws Exception {
        Store.User u = loggedIn("13800000011");
        // Type "0" fills the home slot, "1" the company slot and "2" goes into the list below, as
        // the asserts after the list opens show.
        saved(u, 1, "0", "北京市海淀区海淀中街12号", "3单元", "张三", "13900000001");
        saved(u, 2, "1", "北京市朝阳区建国门外大街1号", "8层", "李四", "13900000002");
        saved(u, 3, "2", "北京市东城区", "王府井百货商场", "", "");
        HomeActivity home = start(HomeActivity.class);
        // The click only records the intent; follow starts the named list activity with it.
        home.findViewById(R.id.item_address).performClick();
        AddressActivity list = follow(waitForStarted(home));
        // Only the type "2" address becomes a row; home and company show in their own views.
        waitUntil(() -> rows(list, R.id.rv_addr).size() == 1);
        assertEquals("北京市海淀区海淀中街12号3单元", text(list, R.id.tv_home_address));
        assertEquals("13900000001(张三)", text(list, R.id.tv_home_contact));
        assertEquals("北京市朝阳区建国门外大街1号8层", text(list, R.id.tv_company_address));
        assertEquals("13900000002(李四)", text(list, R.id.tv_company_contact));
        // With no contact saved, the row shows the labels 补充联系人 and 补充联系方式 after the address and
        // details.
        assertEquals("北京市东城区王府井百货商场补充联系人补充联系方式", rowText(rows(list, R.id.rv_addr).get(0)));
    }

    @Test
    public void addHomeAddressWithMapSearchAndContact() throws Exception {
        Store.User u = loggedIn("13800000012");
        // Registers Contacts under the contacts authority so the editor's lookups after a pick
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // The controller is kept so the list can later be paused and resumed to make it reload.
        ActivityController<AddressActivity> listScreen = Robolectric.buildActivity(AddressActivity.class).setup();
        AddressActivity list = listScreen.get();
        // With no addresses yet, the home slot shows its prompt.
        waitUntil(() -> text(list, R.id.tv_home_address).equals("设置家的地址"));
        click(list, R.id.view_home);
        AddressEditActivity edit = follow(waitForStarted(list));
        assertEquals("设置家的地址", text(edit, R.id.tv_title));
        // the map starts at the device and shows its address
        waitUntil(() -> text(edit, R.id.tv_address_main).equals("北京市海淀区海淀中街12号"));

        click(edit, R.id.tv_address_main);
        // The recorded request is kept so the search screen's result can be handed back to the
        // editor.
        ShadowActivity.IntentForResult toSearch = shadowOf(edit).getNextStartedActivityForResult();
        AddressEditSecondActivity search = follow(toSearch.intent);
        // Before anything is typed, the search lists the one place near the device.
        waitUntil(() -> rowTexts(search).equals("[北京市海淀区中关村科技大厦]"));
        type(search, R.id.et_address_second, "五道口");
        waitUntil(() -> rowTexts(search).equals("[北京市海淀区五道口购物中心]"));
        rows(search, R.id.rv_result_list).get(0).performClick();
        // Picking a row finishes the search with a result, which receiveResult passes to the
        // editor as the system would.
        assertTrue(search.isFinishing());
        shadowOf(edit).receiveResult(toSearch.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // the map moves to the picked place; its address is looked up again
        waitUntil(() -> text(edit, R.id.tv_address_main).equals("北京市海淀区成府路28号"));

        click(edit, R.id.iv_contact);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Contact 7 makes Contacts answer with one number, so the editor fills the phone field
        // with 13700000007.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        assertEquals("13700000007", text(edit, R.id.et_user_phone));
        type(edit, R.id.et_address_second, "3号楼");
        type(edit, R.id.et_user_name, "王五");
        click(edit, R.id.tv_save);
        // Saving goes to the server, so the editor's finish is awaited before the toast and store
        // are checked.
        waitUntil(edit::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, u.addresses.size());
        Store.Address a = u.addresses.get(0);
        // The stored address has type 0 for home and the coordinates of the picked place, not
        // those of the device.
        assertEquals("0|北京市海淀区成府路28号|3号楼|王五|13700000007|39.9987|116.3421",
                a.type + "|" + a.adr + "|" + a.details + "|" + a.man + "|" + a.mobile + "|" + a.lat + "|" + a.lng);

        // Pausing then resuming the list makes it reload from the server and show the new home
        // address.
        listScreen.pause().resume();
        waitUntil(() -> text(list, R.id.tv_home_address).equals("北京市海淀区成府路28号3号楼"));
        assertEquals("13700000007(王五)", text(list, R.id.tv_home_contact));
    }

    @Test
    public void addressSearchKeepsTypedResultsAndStarsOnlyTheStarred() throws Exception {
        loggedIn("13800000020");
        AddressEditSecondActivity search = start(AddressEditSecondActivity.class);
        waitUntil(() -> rowTexts(search).equals("[北京市海淀区中关村科技大厦]"));
        // Starring the nearby place saves it on the server as a starred address.
        rows(search, R.id.rv_result_list).get(0).findViewById(R.id.iv_save).performClick();
        waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        type(search, R.id.et_address_second, "五道口");
        waitUntil(() -> rowTexts(search).equals("[北京市海淀区五道口购物中心]"));
        ImageView star = rows(search, R.id.rv_result_list).get(0).findViewById(R.id.iv_save);
        // The typed result is not starred, so its star shows icon_save_no while the nearby place
        // stays starred.
        assertEquals(R.mipmap.icon_save_no, shadowOf(star.getDrawable()).getCreatedFromResId());
        // a second later the typed results are still shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[北京市海淀区五道口购物中心]", rowTexts(search));
        // the area 朝阳区 comes without a point: it is left out, the places after it are shown
        type(search, R.id.et_address_second, "朝阳");
        // The expected list holds only the point-bearing place after the area entry.
        waitUntil(() -> rowTexts(search).equals("[北京市朝阳区朝阳公园南门]"));
    }

    @Test
    public void editorChecksFieldsAndKeepsTheEditedAddress() throws Exception {
        Store.User u = loggedIn("13800000013");
        // A single type "2" address with id 4 and no contact.
        saved(u, 4, "2", "北京市东城区", "王府井百货商场", "", "");
        AddressActivity list = start(AddressActivity.class);
        waitUntil(() -> rows(list, R.id.rv_addr).size() == 1);
        rows(list, R.id.rv_addr).get(0).performClick();
        // A controller is built from the recorded intent so the editor can be destroyed at the
        // end.
        ActivityController<AddressEditActivity> editScreen = Robolectric.buildActivity(AddressEditActivity.class, waitForStarted(list)).setup();
        AddressEditActivity edit = editScreen.get();
        assertEquals("补充地址详情", text(edit, R.id.tv_title));
        // Editing waits until the main address field has been filled.
        waitUntil(() -> !text(edit, R.id.tv_address_main).isEmpty());

        // Each save reports the first missing field in order, details, then contact, then phone,
        // by toast; a phone that is not a number gets an alert instead.
        type(edit, R.id.et_address_second, "");
        click(edit, R.id.tv_save);
        assertEquals("补充地址不能为空", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_address_second, "2层");
        click(edit, R.id.tv_save);
        assertEquals("联系人不能为空", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_user_name, "钱七");
        click(edit, R.id.tv_save);
        assertEquals("联系电话不能为空", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_user_phone, "abc");
        click(edit, R.id.tv_save);
        assertEquals("联系电话不正确", waitForAlert());
        // None of the rejected saves reached the store, so the details are still the original.
        assertEquals("王府井百货商场", u.addresses.get(0).details);

        type(edit, R.id.et_user_phone, "13900000004");
        click(edit, R.id.tv_save);
        waitUntil(edit::isFinishing);
        // the same address (id 4) is changed, none is added
        assertEquals(1, u.addresses.size());
        Store.Address a = u.addresses.get(0);
        // The saved record keeps id 4 and type "2" with the new details and contact.
        assertEquals("4|2|2层|钱七|13900000004", a.id + "|" + a.type + "|" + a.details + "|" + a.man + "|" + a.mobile);
        editScreen.destroy();
        // Destroying the editor is expected to stop its location client.
        assertFalse(edit.mLocationClient.isStarted());
    }

    @Test
    public void manageModeDeletesTheSelectedAddresses() throws Exception {
        Store.User u = loggedIn("13800000014");
        saved(u, 1, "0", "北京市海淀区海淀中街12号", "3单元", "张三", "13900000001");
        saved(u, 2, "1", "北京市朝阳区建国门外大街1号", "8层", "李四", "13900000002");
        saved(u, 3, "2", "北京市东城区", "王府井百货商场", "", "");
        saved(u, 4, "2", "北京市西城区", "西单文化广场", "", "");
        AddressActivity list = start(AddressActivity.class);
        // Four addresses fill home, company and two list rows.
        waitUntil(() -> rows(list, R.id.rv_addr).size() == 2);
        click(list, R.id.tv_manage);
        // Delete with nothing selected only shows the 请先选择地址 toast.
        click(list, R.id.tv_del);
        assertEquals("请先选择地址", ShadowToast.getTextOfLatestToast());

        // In manage mode a tap on home or a row selects it instead of opening the editor; here
        // home (id 1) and the second row (id 4) are chosen.
        click(list, R.id.view_home);
        rows(list, R.id.rv_addr).get(1).performClick();
        ((RecyclerView) list.findViewById(R.id.rv_addr)).getAdapter().notifyDataSetChanged(); // a rebind keeps the check
        ImageView check = rows(list, R.id.rv_addr).get(1).findViewById(R.id.iv_item_choose);
        // The selected row keeps icon_check after the rebind.
        assertEquals(R.drawable.icon_check, shadowOf(check.getDrawable()).getCreatedFromResId());
        click(list, R.id.tv_del);
        // Delete asks for confirmation; the positive button sends the request.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要删除吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With ids 1 and 4 removed, ids 2 and 3 remain, leaving the company slot and one row; the
        // home slot falls back to its prompt and manage mode ends.
        waitUntil(() -> u.addresses.size() == 2 && rows(list, R.id.rv_addr).size() == 1);
        assertEquals(2, u.addresses.get(0).id);
        assertEquals(3, u.addresses.get(1).id);
        assertEquals("设置家的地址", text(list, R.id.tv_home_address));
        assertEquals("北京市东城区王府井百货商场补充联系人补充联系方式", rowText(rows(list, R.id.rv_addr).get(0)));
        assertEquals("管理", text(list, R.id.tv_manage));
    }

    @Test
    public void savedAddressIsChosenForTheOrderForm() throws Exception {
        Store.User u = loggedIn("13800000015");
        // Only a company address exists, so the home slot has nothing to choose.
        saved(u, 2, "1", "北京市朝阳区建国门外大街1号", "8层", "李四", "13900000002");
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.tv_buy);
        // The order form appears after the buy tab is chosen, so its view is awaited.
        waitUntil(() -> home.findViewById(R.id.tv_address_used) != null);
        click(home, R.id.tv_address_used);
        ShadowActivity.IntentForResult choose = shadowOf(home).getNextStartedActivityForResult();
        AddressActivity list = follow(choose.intent);
        waitUntil(() -> text(list, R.id.tv_company_address).startsWith("北京"));
        click(list, R.id.view_home); // no home address: nothing to choose
        assertFalse(list.isFinishing());
        click(list, R.id.view_company);
        assertTrue(list.isFinishing());
        // A chosen address finishes the list with result code 2; the form fills the end address
        // and phone from the result intent.
        assertEquals(2, shadowOf(list).getResultCode());
        shadowOf(home).receiveResult(choose.intent, 2, shadowOf(list).getResultIntent());
        assertEquals("北京市朝阳区建国门外大街1号8层", text(home, R.id.tv_end_address));
        assertEquals("13900000002", text(home, R.id.et_end_phone));
    }

    @Test
    public void mapPickerHandsTheFormThePickedAddress() throws Exception {
        Store.User u = loggedIn("13800000019");
        // A past order address, which the history tab lists.
        u.history.add(history("北京市朝阳区三里屯路19号三里屯生活广场", "39.9383", "116.4613"));
        System.setProperty("errand.location", "39.9830,116.3160"); // near 中关村科技大厦, not on it
        // The try ensures the location property is cleared for later tests even if an assert
        // fails.
        try {
            HomeActivity home = start(HomeActivity.class);
            click(home, R.id.tv_buy);
            waitUntil(() -> home.findViewById(R.id.tv_end_address) != null);

            // a drag towards 中关村图书城, then the nearby row found there, with a second line
            click(home, R.id.tv_end_address);
            ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
            AddressSetActivity set = follow(pick.intent);
            // The picker starts at the device's position and shows its address.
            waitUntil(() -> text(set, R.id.tv_address_main).equals("北京市海淀区海淀中街12号"));
            View map = set.findViewById(R.id.bmapView);
            long t = SystemClock.uptimeMillis();
            // The finger moves 500 px right and 300 px up, bringing the map over 中关村图书城.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 600, 100, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 600, 100, 0));
            waitUntil(() -> rowTexts(set).equals("[北京市海淀区中关村图书城]"));
            rows(set, R.id.rv_result_list).get(0).performClick();
            type(set, R.id.et_address_second, "2层");
            confirm(home, pick, set);
            assertEquals("北京市海淀区中关村图书城2层", text(home, R.id.tv_end_address));
            // The result carries the picked row's coordinates as lat and lng string extras.
            assertEquals("39.9812,116.3125", shadowOf(set).getResultIntent().getStringExtra("lat")
                    + "," + shadowOf(set).getResultIntent().getStringExtra("lng"));

            // no pick: the address of the device's position
            click(home, R.id.tv_start_address);
            pick = shadowOf(home).getNextStartedActivityForResult();
            AddressSetActivity set1 = follow(pick.intent);
            // Without a pick, confirming hands back the address at the device, not the nearby row.
            waitUntil(() -> rowTexts(set1).equals("[北京市海淀区中关村科技大厦]"));
            confirm(home, pick, set1);
            assertEquals("北京市海淀区海淀中街12号", text(home, R.id.tv_start_address));

            // a search result, after a nearby row was picked first
            click(home, R.id.tv_start_address);
            pick = shadowOf(home).getNextStartedActivityForResult();
            AddressSetActivity set2 = follow(pick.intent);
            waitUntil(() -> rowTexts(set2).equals("[北京市海淀区中关村科技大厦]"));
            // A nearby row is picked first; the later search result replaces it.
            rows(set2, R.id.rv_result_list).get(0).performClick();
            click(set2, R.id.tv_address_main);
            ShadowActivity.IntentForResult toSearch = shadowOf(set2).getNextStartedActivityForResult();
            AddressEditSecondActivity search = follow(toSearch.intent);
            waitUntil(() -> rowTexts(search).equals("[北京市海淀区中关村科技大厦]"));
            type(search, R.id.et_address_second, "广场");
            // startsWith allows further rows after the first match for 广场.
            waitUntil(() -> rowTexts(search).startsWith("[北京市西城区西单文化广场"));
            rows(search, R.id.rv_result_list).get(0).performClick();
            shadowOf(set2).receiveResult(toSearch.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            confirm(home, pick, set2);
            assertEquals("北京市西城区西单文化广场", text(home, R.id.tv_start_address));

            // a history row
            click(home, R.id.tv_end_address);
            pick = shadowOf(home).getNextStartedActivityForResult();
            AddressSetActivity set3 = follow(pick.intent);
            // The history tab lists the past order address seeded above.
            click(set3, R.id.tv_history);
            waitUntil(() -> rowTexts(set3).endsWith("三里屯生活广场]"));
            rows(set3, R.id.rv_result_list).get(0).performClick();
            confirm(home, pick, set3);
            assertEquals("北京市朝阳区三里屯路19号三里屯生活广场", text(home, R.id.tv_end_address));
        } finally {
            System.clearProperty("errand.location");
        }
    }

    /** Lets the map settle and a second pass after a pick, confirms it and hands the result on. */
    private static void confirm(Activity home, ShadowActivity.IntentForResult pick, AddressSetActivity set) {
        // Idling for a second lets the map settle before tv_addr_ok reads the pick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        set.findViewById(R.id.tv_addr_ok).performClick();
        // The result code and intent are read from the picker's shadow after the click finishes
        // it.
        shadowOf(home).receiveResult(pick.intent, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
    }

    @Test
    public void mapPickerStopsLocatingWhenClosed() throws Exception {
        // No user is logged in; only the shutdown of the location client is checked.
        ActivityController<AddressSetActivity> c = Robolectric.buildActivity(AddressSetActivity.class).setup();
        // pause, stop and destroy run in lifecycle order, and destroy is expected to stop
        // locating.
        c.pause().stop().destroy();
        assertFalse(c.get().mLocationClient.isStarted());
    }

    @Test
    public void mapPickerHistoryAndStars() throws Exception {
        Store.User u = loggedIn("13800000017");
        u.history.add(history("北京市朝阳区三里屯路19号三里屯生活广场", "39.9383", "116.4613"));
        AddressSetActivity set = start(AddressSetActivity.class);
        waitUntil(() -> rowTexts(set).equals("[北京市海淀区中关村科技大厦]"));
        // starring twice keeps one starred address
        rows(set, R.id.rv_result_list).get(0).findViewById(R.id.iv_save).performClick();
        waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        rows(set, R.id.rv_result_list).get(0).findViewById(R.id.iv_save).performClick();
        // The second tap is awaited by toast count, since its text may repeat the first one.
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(1, u.addresses.size());
        Store.Address a = u.addresses.get(0);
        // The star stores type "2" with the area as adr, the place name as details, and the
        // place's coordinates.
        assertEquals("2|北京市海淀区|中关村科技大厦|39.9839|116.3182", a.type + "|" + a.adr + "|" + a.details + "|" + a.lat + "|" + a.lng);

        click(set, R.id.tv_history);
        // The clear link is shown only on the history tab.
        assertEquals(View.VISIBLE, set.findViewById(R.id.tv_clear_his).getVisibility());
        waitUntil(() -> rowTexts(set).endsWith("北京市朝阳区三里屯路19号三里屯生活广场]"));
        click(set, R.id.tv_clear_his);
        // Clearing empties both the server history and the list.
        waitUntil(() -> "历史记录已清空".equals(ShadowToast.getTextOfLatestToast()) && rowTexts(set).equals("[]"));
        assertTrue(u.history.isEmpty());

        click(set, R.id.tv_collect);
        waitUntil(() -> rowTexts(set).equals("[北京市海淀区中关村科技大厦]"));
        rows(set, R.id.rv_result_list).get(0).findViewById(R.id.iv_save).performClick();
        // On the starred tab, the star asks before removing.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要取消收藏吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming removes the starred address on the server and from the list.
        waitUntil(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()) && rowTexts(set).equals("[]"));
        assertTrue(u.addresses.isEmpty());
    }

    @Test
    public void mapActivitySearchesStarsAndReturnsStarredAddress() throws Exception {
        Store.User u = loggedIn("13800000018");
        u.history.add(history("北京市朝阳区三里屯路19号三里屯生活广场", "39.9383", "116.4613"));
        ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity map = screen.get();
        waitUntil(() -> rowTexts(map).equals("[北京市海淀区中关村科技大厦]"));
        // The search field starts with the address at the device.
        assertEquals("北京市海淀区海淀中街12号", text(map, R.id.et_search_key));
        click(map, R.id.tv_addr_ok); // nothing picked yet
        assertFalse(map.isFinishing());
        type(map, R.id.et_search_key, "购物中心");
        // Two places match 购物中心, in this order; a second later they are still shown.
        waitUntil(() -> rowTexts(map).equals("[北京市海淀区五道口购物中心, 北京市西城区金融街购物中心]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[北京市海淀区五道口购物中心, 北京市西城区金融街购物中心]", rowTexts(map));
        // Stars the second row, 金融街购物中心, which the starred tab later lists.
        rows(map, R.id.rv_result_list).get(1).findViewById(R.id.iv_save).performClick();
        waitUntil(() -> u.addresses.size() == 1);

        click(map, R.id.tv_history);
        waitUntil(() -> rowTexts(map).equals("[北京市朝阳区三里屯路19号三里屯生活广场]"));
        click(map, R.id.tv_clear_his);
        waitUntil(() -> rowTexts(map).equals("[]"));
        assertTrue(u.history.isEmpty());

        click(map, R.id.tv_collect);
        waitUntil(() -> rowTexts(map).equals("[北京市西城区金融街购物中心]"));
        rows(map, R.id.rv_result_list).get(0).performClick();
        // Picking a starred row puts its name into the search field.
        assertEquals("北京市西城区金融街购物中心", text(map, R.id.et_search_key));
        type(map, R.id.et_address_second, "1号");
        click(map, R.id.tv_addr_ok);
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(2, shadowOf(map).getResultCode());
        // The city and district extras together give the place name followed by the typed 1号.
        assertEquals("北京市西城区金融街购物中心1号", result.getStringExtra("city") + result.getStringExtra("district"));
        assertEquals("39.9218,116.3648", result.getStringExtra("lat") + "," + result.getStringExtra("lng"));
        screen.destroy();
        // Destroying the map screen is expected to stop its location client.
        assertFalse(map.mLocationClient.isStarted());
    }

    /**
     * Adds an address straight to the server user; every call uses the same coordinates, so only
     * the type and the texts differ.
     */
    private static Store.Address saved(Store.User u, int id, String type, String adr, String details, String man, String mobile) {
        Store.Address a = new Store.Address();
        a.id = id;
        a.type = type;
        a.adr = adr;
        a.details = details;
        a.man = man;
        a.mobile = mobile;
        a.lat = "39.9153";
        a.lng = "116.4673";
        u.addresses.add(a);
        return a;
    }

    /** An order address as the server records it when an order is placed. */
    private static Map<String, Object> history(String adr, String lat, String lng) {
        // Contact and empty details are fixed; only the address text and coordinates vary per
        // call.
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("va_adr", adr);
        h.put("va_adr_details", "");
        h.put("va_man", "赵六");
        h.put("va_mobile", "13900000009");
        h.put("va_lat", lat);
        h.put("va_lng", lng);
        return h;
    }

    /** The rows a RecyclerView shows, after laying it out. */
    private static List<View> rows(Activity a, int id) {
        // Measuring and laying out at 1080 by 4000 px makes the RecyclerView bind its rows;
        // without a layout it has no children.
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<View> out = new ArrayList<>();
        // Only laid-out children are returned, so rows beyond 4000 px are left out.
        for (int i = 0; i < rv.getChildCount(); i++) out.add(rv.getChildAt(i));
        return out;
    }

    /** The texts of a map search list, one joined string per row. */
    private static String rowTexts(Activity a) {
        List<String> out = new ArrayList<>();
        for (View row : rows(a, R.id.rv_result_list)) out.add(rowText(row));
        // The list's toString gives the bracketed, comma-separated form the asserts compare
        // against.
        return out.toString();
    }

    private static String rowText(View row) {
        StringBuilder sb = new StringBuilder();
        // Ids absent from a row are skipped, so one helper serves the address list and the search
        // lists.
        for (int id : new int[]{R.id.tv_city, R.id.tv_district, R.id.tv_key, R.id.tv_item_addr, R.id.tv_item_name, R.id.tv_item_phone}) {
            TextView t = row.findViewById(id);
            if (t != null) sb.append(t.getText());
        }
        return sb.toString();
    }

    /** The phone book: contact 7 (王五) with one number; any other id is 王五 with none. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A lookup of a contact by URI gets one row with that id and the name 王五.
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.DISPLAY_NAME});
                c.addRow(new Object[]{uri.getLastPathSegment(), "王五"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Any other query is taken as a phone lookup: only a first argument of "7" yields a
            // number, otherwise the cursor is empty.
            if (selection != null && args != null && args[0].equals("7")) c.addRow(new Object[]{"13700000007"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
