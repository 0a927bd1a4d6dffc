/*
 * HomeActivity is the home screen: a map with an address popup, a side drawer with the user's
 * profile and menu links, and four bottom tabs that swap order fragments. A location fix, or the
 * end of a map drag, goes through initPop, which reverse-geocodes the point into the popup's
 * address line and asks the server how many runners are nearby. The cached user file feeds the
 * drawer header at start and is refreshed from the server on resume, and the user id becomes the
 * push alias. A local "new_order" broadcast stores a tab code, and the next onResume clicks that
 * tab. Tab taps call initFunStatus for the colours and popup, then a lazy show*Fragment that
 * switches the visible fragment.
 */
package user.ermao.errand.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Set;

import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.fragment.BuyFragment;
import user.ermao.errand.fragment.LineFragment;
import user.ermao.errand.fragment.PickFragment;
import user.ermao.errand.fragment.SendFragment;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.RunManRequest;
import user.ermao.errand.requests.UpdateRequest;
import user.ermao.errand.requests.UserInfoRequest;
import user.ermao.errand.requests.model.CommonRequestModel;
import user.ermao.errand.requests.model.RunManRequestModel;
import user.ermao.errand.requests.model.UpdateRequestModel;
import user.ermao.errand.utils.Constants;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

/**
 * 主页
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "HomeActivity";

    /**
     * Message code that mHandler turns into a push alias registration; the alias callback reuses
     * it to retry.
     */
    private static final int MSG_SET_ALIAS = 1001;
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private View nav_header_home;
    private ImageOptions options;
    private IWXAPI mWxApi;   //微信api
    private NavigationView navigationView;
    private DrawerLayout drawer;//抽屉
    private ImageView iv_menu;//菜单按钮
    private ImageView iv_msg;//消息按钮
    private TextView tv_city;//城市

    private View item_address;//地址管理
    private View item_service;//客服中心
    private View item_time;//服务时间
    private View item_coupon;//优惠券
    private View item_coupon_plan;//优惠券方案
    private View item_wechat;//微信分享
    private View item_setting;//设置

    private ImageView iv_user_head;//头像
    private TextView tv_user_name;//昵称
    private TextView tv_user_phone;//手机号
    private TextView tv_money;//余额
    private TextView tv_recharge;//充值

    //view root
    private PopupWindow popupWindow;
    private TextView tv_pop_address;
    private TextView tv_pop_runman;
    private TextView tv_buy;
    private TextView tv_send;
    private TextView tv_pick;
    private TextView tv_line;
    private View view_fragment;
    private TextView tv_qa;

    //订单状态
    private View view_order_all;//全部订单
    private View view_order_no_pay;//预支付订单
    private View view_order_no_answer;//未应答订单
    private View view_order_underway;//进行中订单

    /**
     * Created and started in initMap and stopped in onDestroy, so onDestroy assumes initMap has
     * run.
     */
    public LocationClient mLocationClient = null;
    public GeoCoder mSearch = null;

    /**
     * Tracks the fragment shown last, so switchFragment knows which one to hide; it is null until
     * the first tab tap.
     */
    private Fragment currentFragment;//当前加载的fragment
    /**
     * 代购
     */
    private Fragment buyFragment;
    /**
     * BUY, SEND, PICK and LINE (1 to 4) serve both as codes for initFunStatus and as the
     * "order_type" values read from the new-order broadcast and replayed in onResume.
     */
    private final int BUY = 1;
    /**
     * 送货
     */
    private Fragment sendFragment;
    private final int SEND = 2;
    /**
     * 取货
     */
    private Fragment pickFragment;
    private final int PICK = 3;
    /**
     * 路线
     */
    private Fragment lineFragment;
    private final int LINE = 4;

    /**
     * Written by NewOrderReceiver and read once in onResume, which then resets it to 0; 0 or any
     * value outside 1 to 4 means no tab is opened.
     */
    private int newOrderTempType = 0;//极光推送后未做完的订单临时类型
    /**
     * Setup order matters: initView must create the views and the popup before initMap's listeners
     * and initData touch them. The receiver is registered before any of it, so a broadcast that
     * arrives during setup is still stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        //向微信注册
        mWxApi = WXAPIFactory.createWXAPI(HomeActivity.this, Constants.APP_ID, false);
        mWxApi.registerApp(Constants.APP_ID);
        // 初始化广播
        newOrderReceiver = new NewOrderReceiver();
        // Only intents with this action reach the receiver; onDestroy unregisters the same
        // instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(newOrderReceiver, new IntentFilter("new_order"));
        // The update check is asynchronous; its dialog appears whenever the response arrives,
        // independent of the map setup below.
        checkUpdate();

        initView();
        initMap();
        initData();

        // A plain Handler made here posts to the main thread; the advert screen opens on top of
        // the home screen 1000 ms after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(HomeActivity.this, AdvertActivity.class);
                startActivity(intent);
            }
        },1000);
    }

    /**
     * Binds the drawer header widgets (inflated into the NavigationView), the map, the city label,
     * the four tabs and the popup, and routes every click to onClick.
     */
    public void initView() {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        nav_header_home = navigationView.inflateHeaderView(R.layout.nav_header_home);
        iv_msg = (ImageView) nav_header_home.findViewById(R.id.iv_msg);
        iv_msg.setOnClickListener(this);
        tv_user_name = (TextView) nav_header_home.findViewById(R.id.tv_user_name);
        tv_user_phone = (TextView) nav_header_home.findViewById(R.id.tv_user_phone);
        iv_user_head = (ImageView) nav_header_home.findViewById(R.id.iv_user_head);
        iv_user_head.setOnClickListener(this);
        item_address = nav_header_home.findViewById(R.id.item_address);
        item_address.setOnClickListener(this);
        item_service = nav_header_home.findViewById(R.id.item_service);
        item_service.setOnClickListener(this);
        item_time = nav_header_home.findViewById(R.id.item_time);
        item_time.setOnClickListener(this);
        item_coupon = nav_header_home.findViewById(R.id.item_coupon);
        item_coupon.setOnClickListener(this);
        item_coupon_plan = nav_header_home.findViewById(R.id.item_coupon_plan);
        item_coupon_plan.setOnClickListener(this);
        item_wechat = nav_header_home.findViewById(R.id.item_wechat);
        item_wechat.setOnClickListener(this);
        item_setting = nav_header_home.findViewById(R.id.item_setting);
        item_setting.setOnClickListener(this);
        tv_recharge = (TextView) nav_header_home.findViewById(R.id.tv_recharge);
        tv_recharge.setOnClickListener(this);
        tv_money = (TextView) nav_header_home.findViewById(R.id.tv_money);
        view_order_all = nav_header_home.findViewById(R.id.view_order_all);
        view_order_all.setOnClickListener(this);
        view_order_no_pay = nav_header_home.findViewById(R.id.view_order_no_pay);
        view_order_no_pay.setOnClickListener(this);
        view_order_no_answer = nav_header_home.findViewById(R.id.view_order_no_answer);
        view_order_no_answer.setOnClickListener(this);
        view_order_underway = nav_header_home.findViewById(R.id.view_order_underway);
        view_order_underway.setOnClickListener(this);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Uses the drawer's focus changes as an open/close signal: while the drawer is open the
        // popup is re-shown, and when it is closed the popup is hidden and the profile is reloaded
        // from the server.
        drawer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean onff) {
                if (drawer.isDrawerOpen(navigationView)) {
                    // Dismissing first makes the following show start from a hidden popup instead
                    // of calling show on one that is already showing.
                    popupWindow.dismiss();
                    popupWindow.showAtLocation(mMapView, Gravity.CENTER, 0, 0);
                } else {
                    popupWindow.dismiss();
                    getUserInfo();
                }
            }
        });
        // 获取地图控件引用
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        iv_menu = (ImageView) findViewById(R.id.iv_menu);
        iv_menu.setOnClickListener(this);
        tv_city = (TextView) findViewById(R.id.tv_city);
        //pop window
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_home_pop, null);
        // One popup instance is reused by initPop, initFunStatus and the drawer listener; only its
        // content changes.
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);// 设置窗体布局
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        tv_pop_address = (TextView) contentView.findViewById(R.id.tv_pop_address);
        tv_pop_runman = (TextView) contentView.findViewById(R.id.tv_pop_runman);

        tv_buy = (TextView) findViewById(R.id.tv_buy);
        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_pick = (TextView) findViewById(R.id.tv_pick);
        tv_line = (TextView) findViewById(R.id.tv_line);
        tv_buy.setOnClickListener(this);
        tv_send.setOnClickListener(this);
        tv_pick.setOnClickListener(this);
        tv_line.setOnClickListener(this);

        view_fragment = findViewById(R.id.view_fragment);
        tv_qa = (TextView) findViewById(R.id.tv_qa);
        tv_qa.setOnClickListener(this);
    }

    /**
     * Fills the drawer header from the cached user object at once, before getUserInfo replaces it
     * with server data. Without a cached user the header keeps the layout's texts.
     */
    public void initData() {
        // Shared by initData and getUserInfo: avatars load as circles from the memory cache, and
        // the default head image is shown if loading fails.
        options = new ImageOptions.Builder()
                .setIgnoreGif(false)//忽略gif
                .setImageScaleType(ImageView.ScaleType.FIT_XY)//缩放
                .setUseMemCache(true)//使用内存缓存
                .setCircular(true)//圆角
                .setFailureDrawableId(R.mipmap.head_default)
                .build();

        // The same cache file is read by getRunMan and getUserInfo, so all three depend on a user
        // having been saved there.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf",SDApplication.context);
        if (oldUserBean == null) return;
        tv_user_name.setText(oldUserBean.vi_name);
        tv_user_phone.setText(oldUserBean.vi_mobile);
        tv_money.setText(oldUserBean.vi_last_money);
        // The cached vi_img is a path, so the server host is put in front of it to form the full
        // image URL.
        x.image().bind(iv_user_head, "https://api.courier.example" + oldUserBean.vi_img, options);

        // For example, a cached vi_id of 42 registers the alias "vip42".
        setAlias("vip" + oldUserBean.vi_id);

    }

    /**
     * The single fix centres the map, sets zoom 18, reverse-geocodes the point and counts nearby
     * runners.
     */
    public void initMap() {
        //定位初始化
        mLocationClient = new LocationClient(getApplicationContext());
        //声明LocationClient类
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            // Runs for the location fix: it recentres through initPop, then zooms and shows the
            // city name.
            @Override
            public void onReceiveLocation(BDLocation location) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                LatLng point = new LatLng(latitude, longitude);
                // initPop centres the map, shows the popup, starts the reverse geocode and starts
                // the runner count for the fix.
                initPop(point);
                // Zooming happens after initPop has centred the map, so the zoom to level 18 is
                // around the located point.
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18));
                //城市
                tv_city.setText(location.getCity());
                // Sets the shared city value from the fix, so other screens read it.
                Constants.CITY = location.getCity();
            }
        });
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系
        // A span of 0 gives a single fix, so a point the user picks on the map stays. The SDK
        // treats values below 1000 as a single fix. The fix triggers initPop.
        int span = 0;
        option.setScanSpan(span);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
        option.setOpenGps(true);//可选，默认false,设置是否使用gps
        option.setLocationNotify(true);//使用的使用onReceiveLocation(BDLocation location)才是有效的
        option.setIgnoreKillProcess(false);//定位SDK内部是一个service，并放到了独立进程。设置是否在stop的时候杀死这个进程，

        option.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
        option.setWifiCacheTimeOut(5 * 60 * 1000);//如果设置了该接口，首次启动定位时，会先判断当前WiFi是否超出有效期，若超出有效期，会先重新扫描WiFi，然后定位
        option.setEnableSimulateGps(false);//可选，默认false，设置是否需要过滤GPS仿真结果，默认需要
        option.setIsNeedAddress(true);//需要反地理编码
        mLocationClient.setLocOption(option);
        mLocationClient.start();

        // Only the finish event is used: when a drag or zoom settles, the new map centre is sent
        // through initPop, so the address and runner count follow the point under the popup.
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                initPop(mapStatus.target);
            }
        });
        // Any touch on the map calls initFunStatus(-1), which hides the fragment area and shows
        // the popup again while the user moves the map.
        mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                //移动地图
                initFunStatus(-1);
            }
        });
        // 获取发现实例
        mSearch = GeoCoder.newInstance();
        // Only reverse geocoding is requested in this class, so the forward-geocode callback is
        // left empty.
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {}

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                // Fills the popup's address line asynchronously, after initPop has already shown
                // the popup.
                tv_pop_address.setText(reverseGeoCodeResult.getAddress());
            }
        });
    }

    /**
     * 弹出气泡
     */
    public void initPop(LatLng point){
        // The geocode and the runner count both return later through callbacks; the popup is shown
        // right away and its texts update when each answer comes back.
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(point));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
        popupWindow.showAtLocation(mMapView, Gravity.CENTER, 0, 0);
        getRunMan(point.latitude, point.longitude);
    }

    @Override
    public void onClick(View view) {
        // Dispatches clicks from the drawer header, the menu button, the four tabs and the help
        // link by view id; ids with no case are ignored.
        switch (view.getId()) {
            case R.id.item_address:
                //地址管理
                Intent intent = new Intent(HomeActivity.this, AddressActivity.class);
                // Passes the city label's current text, which stays the layout's text until a
                // location fix sets it.
                intent.putExtra("city",tv_city.getText());
                startActivity(intent);
                break;
            case R.id.item_coupon:
                //优惠券
                Intent intentCoupon = new Intent(HomeActivity.this, CouponMineActivity.class);
                startActivity(intentCoupon);
                break;
            case R.id.item_coupon_plan:
                //优惠券方案
                Intent intentPlan = new Intent(HomeActivity.this, CouponPlanActivity.class);
                startActivity(intentPlan);
                break;
            case R.id.item_service:
                //服务中心
                Intent intentService = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Uri data = Uri.parse("tel:010000000000");
                intentService.setData(data);
                startActivity(intentService);
                break;
            case R.id.item_setting:
                //设置
                Intent intentSetting = new Intent(HomeActivity.this, SettingActivity.class);
                startActivity(intentSetting);
                break;
            case R.id.item_time:
                //服务时间
                Intent intentTime = new Intent(HomeActivity.this, WebViewActivity.class);
                intentTime.putExtra("linkUrl", "https://api.courier.example/html/servicetime.html");
                startActivity(intentTime);
                break;
            case R.id.item_wechat:
                //微信
                share("https://api.courier.example/login/regVip");
                break;
            case R.id.iv_menu:
                //菜单按钮
                if(drawer.isDrawerOpen(navigationView)){
                    drawer.closeDrawer(navigationView);
                } else {
                    drawer.openDrawer(navigationView);
                }
                break;
            case R.id.iv_msg:
                //通知消息
                Intent intentNotice = new Intent(HomeActivity.this, WebViewActivity.class);
                intentNotice.putExtra("linkUrl", "http://www.courier.example/empt/m/notice/toUserNoticeList?type=1");
                startActivity(intentNotice);
                break;
            case R.id.iv_user_head:
                //进入个人中心
                Intent intentPersonal = new Intent(HomeActivity.this, PersonalActivity.class);
                startActivity(intentPersonal);
                break;
            case R.id.tv_buy:
                // Each tab first updates colours and the popup through initFunStatus, then shows
                // its fragment; the same pair of calls runs when onResume clicks the tab for a
                // pushed order.
                initFunStatus(BUY);
                showBuyFragment();
                break;
            case R.id.tv_line:
                initFunStatus(LINE);
                showLineFragment();
                break;
            case R.id.tv_pick:
                initFunStatus(PICK);
                showPickFragment();
                break;
            case R.id.tv_qa:
                //进入问题库
                Intent intentQa = new Intent(HomeActivity.this, WebViewActivity.class);
                intentQa.putExtra("linkUrl", "https://api.courier.example/html/useknowledge.html");
                startActivity(intentQa);
                break;
            case R.id.tv_recharge:
                //充值
                Intent intentRecharge = new Intent(HomeActivity.this, RechargeActivity.class);
                startActivity(intentRecharge);
                break;
            case R.id.tv_send:
                initFunStatus(SEND);
                showSendFragment();
                break;
            case R.id.view_order_all:
                //全部订单
                Intent intentOrderAll = new Intent(HomeActivity.this, OrderListActivity.class);
                // The "flag" extra picks the list filter: -1 for all orders, 0 for unpaid, 1 for
                // unanswered, 2 for in progress.
                intentOrderAll.putExtra("flag", -1);
                startActivity(intentOrderAll);
                break;
            case R.id.view_order_no_answer:
                //未应答订单
                Intent intentOrderNoAnswer = new Intent(HomeActivity.this, OrderListActivity.class);
                intentOrderNoAnswer.putExtra("flag", 1);
                startActivity(intentOrderNoAnswer);
                break;
            case R.id.view_order_no_pay:
                //预支付订单
                Intent intentOrderNoPay = new Intent(HomeActivity.this, OrderListActivity.class);
                intentOrderNoPay.putExtra("flag", 0);
                startActivity(intentOrderNoPay);
                break;
            case R.id.view_order_underway:
                //进行中订单
                Intent intentOrderUnderway = new Intent(HomeActivity.this, OrderListActivity.class);
                intentOrderUnderway.putExtra("flag", 2);
                startActivity(intentOrderUnderway);
                break;
        }

    }

    //初始化功能的状态
    public void initFunStatus(int code){
        // Resets all four tabs to black and shows the fragment area, then the code decides the
        // rest. For example, PICK (3) dismisses the popup and colours only tv_pick. An unknown
        // code such as 0 leaves every tab black with the area visible and does not touch the
        // popup.
        tv_buy.setTextColor(getResources().getColor(R.color.colorblack));
        tv_send.setTextColor(getResources().getColor(R.color.colorblack));
        tv_pick.setTextColor(getResources().getColor(R.color.colorblack));
        tv_line.setTextColor(getResources().getColor(R.color.colorblack));

        view_fragment.setVisibility(View.VISIBLE);
        switch (code){
            // -1 means the map is being moved: the fragment area is hidden again and the popup
            // comes back.
            case -1:
                //移动地图
                view_fragment.setVisibility(View.GONE);
                popupWindow.showAtLocation(mMapView,Gravity.CENTER, 0, 0);
                break;
            case BUY:
                popupWindow.dismiss();
                tv_buy.setTextColor(getResources().getColor(R.color.colorHome));
                break;
            case SEND:
                popupWindow.dismiss();
                tv_send.setTextColor(getResources().getColor(R.color.colorHome));
                break;
            case PICK:
                popupWindow.dismiss();
                tv_pick.setTextColor(getResources().getColor(R.color.colorHome));
                break;
            case LINE:
                popupWindow.dismiss();
                tv_line.setTextColor(getResources().getColor(R.color.colorHome));
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // With the drawer open, Back only closes it; otherwise a confirm dialog asks before
        // closing all activities through SDApplication.
        if(drawer.isDrawerOpen(Gravity.START)){
            drawer.closeDrawer(Gravity.START);
        } else {
            confirmAlert("提示", "确定要退出吗？", "取消", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closes every activity that SDApplication tracks, then dismisses the dialog.
                    SDApplication.finishAllActivity();
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    //activity销毁,取消广播接收
    @Override
    protected void onDestroy() {
        // Releases the map view, the location client, the geocoder and the receiver; all were
        // created in onCreate, so no null checks are done here.
        super.onDestroy();
        mMapView.onDestroy();
        // Stops the location client and releases the geocoder created in initMap.
        mLocationClient.stop();
        mSearch.destroy();

        // 取消广播
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newOrderReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView follows the activity lifecycle, so its resume is forwarded here.
        mMapView.onResume();

        // Reloads the profile each time the screen returns, so changes made on other screens
        // appear in the drawer.
        getUserInfo();

        // Replays a tab stored by NewOrderReceiver. performClick goes through onClick, so the
        // colours, popup and fragment change as if the user tapped the tab.
        switch (newOrderTempType) {
            case BUY:
                tv_buy.performClick();
                break;
            case SEND:
                tv_send.performClick();
                break;
            case PICK:
                tv_pick.performClick();
                break;
            case LINE:
                tv_line.performClick();
                break;
        }
        // Clearing the code means the tab opens only once per broadcast, not on every later
        // resume.
        newOrderTempType = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    ///////////////////////////////////以下是声明和一些方法////////////////////////////////////

    // 接收新订单广播
    private BroadcastReceiver newOrderReceiver;
    /**
     * Receives the "new_order" local broadcast: it closes the drawer and stores the order type so
     * onResume can open the matching tab.
     */
    private class NewOrderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("new_order")) {
                if (drawer != null) {
                    drawer.closeDrawer(navigationView);
                }

                // A missing extra gives 0, which onResume treats as nothing to open.
                newOrderTempType = intent.getIntExtra("order_type", 0);
            }
        }
    }

    // 获取附近跑男数量
    private void getRunMan(double lat, double lng) {

        // Without a cached user no request is sent, and the popup's runner line keeps its earlier
        // text.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf",SDApplication.context);
        if(oldUserBean != null){
            RunManRequestModel model =  new RunManRequestModel();
            model.lat = lat;
            model.lng = lng;
            model.token = oldUserBean.token;
            RunManRequest request = new RunManRequest(model);
            // A progress dialog covers each count request and is cancelled when the request
            // finishes, whether it succeeded or not.
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                // optInt gives 0 when "data" is missing, which shows the "no
                                // runners nearby" text; for example, data 3 shows a count of 3 in
                                // the first message.
                                int data = request.getResponseObject().optInt("data");
                                if(data > 0){
                                    tv_pop_runman.setText("附近有" + data +"位跑男为您服务");
                                } else {
                                    tv_pop_runman.setText("附近暂无跑男，请稍等");
                                }
                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                        }
                    } else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(this);
        }

    }

    // 获取用户信息
    private void getUserInfo() {

        // Refreshes the profile with the cached token; without a cached user nothing is requested
        // and the header keeps what initData set.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf",SDApplication.context);
        if(oldUserBean != null){
            CommonRequestModel model =  new CommonRequestModel();
            model.token = oldUserBean.token;
            UserInfoRequest request = new UserInfoRequest(model);
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                JSONObject data = request.getResponseObject().optJSONObject("data");
                                //更新改token的模型
                                UserBean userBean = (UserBean) FileManager.getObject("user_info_cache.sdf",SDApplication.context);
                                userBean.vi_mobile = data.optString("vi_mobile");
                                userBean.vi_name = data.optString("vi_name");
                                userBean.vi_img = data.optString("vi_img");
                                userBean.vl_name = data.optString("vl_name");
                                userBean.vi_last_money = data.optString("vi_last_money");
                                // The cache is written before the header is updated, so the next
                                // initData, getRunMan or getUserInfo sees the refreshed values.
                                FileManager.saveObject(userBean,"user_info_cache.sdf",SDApplication.context);

                                tv_user_name.setText(userBean.vi_name);
                                tv_user_phone.setText(userBean.vi_mobile);
                                tv_money.setText(userBean.vi_last_money);
                                x.image().bind(iv_user_head, "https://api.courier.example" + userBean.vi_img, options);
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(this);
        }
    }

    //fragment相关
    public FragmentTransaction switchFragment(Fragment targetFragment) {
        // Returns an uncommitted transaction, so callers must commit it. A fragment not yet added
        // is added to view_fragment after the current one is hidden; an added one is shown and the
        // current one hidden. For example, Buy then Send adds both in turn, and Buy again hides
        // Send and shows Buy.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (!targetFragment.isAdded()) {
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            // Each fragment is tagged with its class name.
            transaction.add(R.id.view_fragment, targetFragment, targetFragment.getClass().getName());
        } else {
            transaction.hide(currentFragment).show(targetFragment);
        }
        // The target becomes current even before the caller commits.
        currentFragment = targetFragment;
        return transaction;
    }

    public void showBuyFragment() {
        // Each tab's fragment is built on first use and kept in its field, so switching back shows
        // the same instance with its state.
        if (buyFragment == null) {
            buyFragment = new BuyFragment();
        }
        switchFragment(buyFragment).commit();
    }

    public void showSendFragment() {
        if (sendFragment == null) {
            sendFragment = new SendFragment();
        }
        switchFragment(sendFragment).commit();
    }

    public void showPickFragment() {
        if (pickFragment == null) {
            pickFragment = new PickFragment();
        }
        switchFragment(pickFragment).commit();
    }

    public void showLineFragment() {
        if (lineFragment == null) {
            lineFragment = new LineFragment();
        }
        switchFragment(lineFragment).commit();
    }

    //检查更新
    private void checkUpdate(){
        // Asks the server for the latest version; a valid response with code 0 may show a dialog,
        // and an invalid request shows an error alert.
        UpdateRequestModel model = new UpdateRequestModel();
        UpdateRequest request = new UpdateRequest(model);
        request.setRequestHandler(new BaseRequest.RequestHandler() {
            @Override
            public void requestFinished(BaseRequest request) {
                if (Helpers.isRequestValid(request)) {
                    try {
                        int code = request.getResponseObject().getInt("code");
                        if (code == 0) {
                            JSONObject data = request.getResponseObject().optJSONObject("data");
                            String au_name = data.optString("au_name");
                            final String au_desc = data.optString("au_desc");
                            String au_ver = data.optString("au_ver");
                            final String au_down_url = data.optString("au_down_url");
                            data.optInt("au_is_force");

                            // The version string is parsed as a float and compared with 1.1. For
                            // example, "1.2" shows the dialog while "1.1" does not; text that is
                            // not a number throws, is caught below, and nothing is shown.
                            if(Float.parseFloat(au_ver) > 1.1f){
                                confirmAlert(au_name,au_desc,"取消", "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming hands the download URL to any app that can
                                        // view it, usually a browser.
                                        Uri uri = Uri.parse(au_down_url);
                                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                    }
                } else {
                    errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                }
            }
        });
        request.executeRequest(this);

    }

    /**
     * 微信分享
     *
     */
    public void share(String url) {
        // Builds a web page message with a title, a description and the app logo as a thumbnail,
        // then sends it to the WeChat timeline through the API registered in onCreate.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "下载跑腿App赢免费派送！跑男随时随地赚取零花钱！！";
        msg.description ="下载跑腿App赢免费派送！跑男随时随地赚取零花钱！！";
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_logo);
        msg.thumbData = Helpers.bitmap2byte(thumb); // 设置缩略图

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("runner");
        req.message = msg;
        //0代表好友1代表朋友圈
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        // The WeChat app opens its share screen; this call does not wait for the result.
        mWxApi.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Makes a transaction id from the type and the current time in milliseconds, e.g. "runner"
        // followed by that number; a null type gives the milliseconds alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    // 极光推送设置
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        // Reports the alias result from the push SDK. Code 0 means success, 6002 is a timeout that
        // is retried, and other codes are only logged.
        @Override
        public void gotResult(int code, String alias, Set<String> tags
        ) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    break;
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(TAG, logs);
                    // Retries by posting the same alias back to mHandler after 1000 * 60 = 60000
                    // ms, so a repeated timeout keeps retrying once a minute.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e(TAG, logs);
            }
        }
    };

    private void setAlias(String alias) {
        // Registration goes through mHandler, so both the first attempt and the retries use the
        // same path.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS,alias));
    }

    /**
     * Runs on the main thread, since it is created with the activity. mAliasCallback refers to
     * this field only when a result arrives, so declaring it after the callback is fine.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    Log.d(TAG, "Set alias in handler.");
                    // Sets only the alias; a null tag set is passed.
                    JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
                    break;
                default:
                    Log.i(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };
}
