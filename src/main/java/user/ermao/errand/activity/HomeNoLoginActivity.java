/*
 * Home screen for a user who is not logged in: a Baidu map centred on the device's position, a
 * popup over the map showing the street address of the map centre, a side drawer, and four service
 * buttons. onCreate runs checkUpdate, initView and initMap in that order; initMap needs the views
 * that initView finds, and initPop needs the popup that initView builds. After that, onCreate
 * either hands off to HomeActivity when a cached user-info file exists, or opens AdvertActivity
 * one second later. Data flows from a location fix or a finished map pan into initPop, which
 * recentres the map and starts a reverse geocode; the geocoder callback writes the address into
 * the popup. Most taps lead to toLogin.
 */
package user.ermao.errand.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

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

import org.json.JSONObject;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.UpdateRequest;
import user.ermao.errand.requests.model.UpdateRequestModel;
import user.ermao.errand.utils.Constants;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

/**
 * Implements View.OnClickListener so that a single switch in onClick serves every drawer item and
 * button registered in initView.
 */
public class HomeNoLoginActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "HomeNoLoginActivity";

    //抽屉控件
    private ImageView iv_menu;
    /**
     * Views inside the drawer header. initView finds each of them in nav_header_home, not in the
     * activity layout, and gives each one this activity as its click listener.
     */
    private ImageView iv_user_head;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private View nav_header_home;
    private View item_address;
    private View item_service;
    private View item_time;
    private View item_coupon;
    private View item_coupon_plan;
    private View item_wechat;
    private View item_setting;
    private View view_order_all;
    private View view_order_no_pay;
    private View view_order_no_answer;
    private View view_order_underway;
    private View view_login;

    //百度地图
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * Created and started in initMap and stopped in onDestroy, so it is non-null for as long as
     * those callbacks can run.
     */
    public LocationClient mLocationClient = null;

    //弹窗
    private PopupWindow popupWindow;
    /**
     * Receives the reverse-geocoded address asynchronously, some time after initPop asks for it.
     */
    private TextView tv_pop_address;
    private TextView tv_pop_runman;
    /**
     * Shows the city name from the first location fix; the same value is copied into
     * Constants.CITY.
     */
    private TextView tv_city;

    //GeoCoder
    public GeoCoder mSearch = null;

    //功能按钮
    private TextView tv_buy;
    private TextView tv_send;
    private TextView tv_pick;
    private TextView tv_line;
    /**
     * Selection codes for initFunStatus. The method also accepts -1, which means nothing is
     * selected.
     */
    private final int BUY = 1;
    private final int SEND = 2;
    private final int PICK = 3;
    private final int LINE = 4;

    private TextView tv_qa;
    /**
     * Shown for every code passed to initFunStatus except -1, which hides it.
     */
    private View view_fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The update check is sent before the login test below, so it goes out even when this
        // screen goes straight on to HomeActivity.
        checkUpdate();
        initView();
        initMap();
        initData();
        // The cached user-info file is taken to mean a logged-in session. In that case control
        // passes to HomeActivity, and returning here skips the advert timer.
        if (FileManager.getObject("user_info_cache.sdf", SDApplication.context) != null) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        // The advert screen opens 1000 ms after creation, on top of this activity, which stays
        // underneath it.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                Intent intent = new Intent(HomeNoLoginActivity.this,AdvertActivity.class);
                HomeNoLoginActivity.this.startActivity(intent);
            }
        }, 1000);
    }

    public void initView(){
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The drawer items live in this header layout, so every lookup below goes through
        // nav_header_home. A lookup on the activity would not find them.
        nav_header_home = navigationView.inflateHeaderView(R.layout.nav_header_home_no_login);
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

        view_order_all = nav_header_home.findViewById(R.id.view_order_all);
        view_order_all.setOnClickListener(this);
        view_order_no_pay = nav_header_home.findViewById(R.id.view_order_no_pay);
        view_order_no_pay.setOnClickListener(this);
        view_order_no_answer = nav_header_home.findViewById(R.id.view_order_no_answer);
        view_order_no_answer.setOnClickListener(this);
        view_order_underway = nav_header_home.findViewById(R.id.view_order_underway);
        view_order_underway.setOnClickListener(this);
        view_login = nav_header_home.findViewById(R.id.view_login);
        view_login.setOnClickListener(this);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Whenever the drawer's focus changes, the popup is dismissed and, if the drawer is open,
        // shown again centred on the map. Dismissing first is needed because PopupWindow ignores a
        // show call while it is already showing.
        drawer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(drawer.isDrawerOpen(navigationView)){
                    popupWindow.dismiss();
                    popupWindow.showAtLocation(mMapView, Gravity.CENTER, 0, 0);
                }else{
                    popupWindow.dismiss();
                }
            }
        });
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();

        iv_menu = (ImageView) findViewById(R.id.iv_menu);
        iv_menu.setOnClickListener(this);
        tv_city = (TextView) findViewById(R.id.tv_city);
        // The popup is built with the no-arg constructor and inflated with no parent, so it gets
        // no size from the layout; WRAP_CONTENT is set explicitly for both dimensions.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_home_pop,null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(view);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        tv_pop_address = (TextView) view.findViewById(R.id.tv_pop_address);
        tv_pop_runman = (TextView) view.findViewById(R.id.tv_pop_runman);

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

    public void initData(){

    }

    /**
     * Must run after initView, because the listeners below use mBaiduMap, mMapView, tv_city and
     * the popup.
     */
    public void initMap(){
        mLocationClient = new LocationClient(getApplicationContext());

        // With a scan span of 0 this fires once. The fix centres the map, sets zoom 18, starts a
        // reverse geocode and sets Constants.CITY.
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                double lat = location.getLatitude();    //获取纬度信息
                double lon = location.getLongitude();    //获取经度信息
                LatLng ll = new LatLng(lat,lon);
                initPop(ll);
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18));
                tv_city.setText(location.getCity());
                Constants.CITY = location.getCity();
            }
        });
        // High-accuracy mode with GPS on. bd09ll gives coordinates in the system the Baidu map
        // uses. setIsNeedAddress(true) is what makes location.getCity() return a value. The Wi-Fi
        // cache timeout is 5*60*1000 = 300000 ms, that is five minutes.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setScanSpan(0);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setWifiCacheTimeOut(5*60*1000);
        option.setEnableSimulateGps(false);
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        mLocationClient.start();

        // Only the finish callback does work. When a pan or zoom ends, the new centre target is
        // passed to initPop, so the popup tracks whatever address is under the centre of the map.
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
                LatLng ll = mapStatus.target;
                initPop(ll);
            }
        });

        // Any touch on the map clears the service-button selection through initFunStatus(-1),
        // which hides view_fragment and shows the address popup again.
        mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                initFunStatus(-1);
            }
        });

        // Only reverse-geocode results are used; forward geocode results are ignored.
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                // Arrives after the request from initPop and overwrites the popup text, so if
                // geocodes overlap, whichever answer comes last is the one shown.
                String address = reverseGeoCodeResult.getAddress();
                tv_pop_address.setText(address);
            }
        });
    }

    /**
     * Starts the asynchronous address lookup first, then recentres the map on ll and shows the
     * popup centred over the map view. The address text updates when the geocoder answers.
     */
    public void initPop(LatLng ll){
        mSearch.reverseGeoCode((new ReverseGeoCodeOption()).location(ll));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(ll));
        popupWindow.showAtLocation(mMapView, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // In this logged-out screen, everything that needs an account goes to toLogin. Only the
        // service phone, the service-time page, the Q&A page and the menu toggle work directly.
        switch (v.getId()){
            case R.id.iv_user_head:
            case R.id.view_login:
                toLogin();
                break;

            case R.id.item_address:
                toLogin();
                break;
            case R.id.item_coupon:
                toLogin();
                break;
            case R.id.item_coupon_plan:
                toLogin();
                break;
            case R.id.item_service:
                // ACTION_DIAL opens the dialer with the number filled in and leaves it to the user
                // to place the call.
                Intent intentS = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:"+"01234567890");
                intentS.setData(data);
                startActivity(intentS);
                break;
            case R.id.item_setting:
                toLogin();
                break;
            case R.id.item_time:
                // WebViewActivity reads the page address from the "linkUrl" extra; tv_qa below
                // uses the same key.
                Intent intentT = new Intent(HomeNoLoginActivity.this,WebViewActivity.class);
                intentT.putExtra("linkUrl","https://api.errand.example/html/servicetime.html");
                startActivity(intentT);
                break;
            case R.id.item_wechat:
                toLogin();
                break;

            // The menu icon toggles the drawer that holds navigationView.
            case R.id.iv_menu:
                if(drawer.isDrawerOpen(navigationView)){
                    drawer.closeDrawer(navigationView);
                }else{
                    drawer.openDrawer(navigationView);
                }
                break;

            case R.id.tv_buy:
                toLogin();
                break;
            case R.id.tv_send:
                toLogin();
                break;
            case R.id.tv_pick:
                toLogin();
                break;
            case R.id.tv_line:
                toLogin();
                break;
            case R.id.view_order_all:
                toLogin();
                break;
            case R.id.view_order_no_pay:
                toLogin();
                break;
            case R.id.view_order_no_answer:
                toLogin();
                break;
            case R.id.view_order_underway:
                toLogin();
                break;

            case R.id.tv_qa:
                Intent intentM = new Intent(HomeNoLoginActivity.this,WebViewActivity.class);
                intentM.putExtra("linkUrl","https://api.errand.example/html/useknowledge.html");
                startActivity(intentM);
                break;

        }

    }

    /**
     * Resets all four buttons to black and makes view_fragment visible, then applies type. For
     * example, type 2 (SEND) dismisses the popup and colours tv_send with colorHome. Type -1
     * leaves all four black, hides view_fragment and shows the popup. Any other value only
     * performs the reset.
     */
    public void initFunStatus(int type){
        tv_buy.setTextColor(getResources().getColor(R.color.colorblack));
        tv_send.setTextColor(getResources().getColor(R.color.colorblack));
        tv_pick.setTextColor(getResources().getColor(R.color.colorblack));
        tv_line.setTextColor(getResources().getColor(R.color.colorblack));
        view_fragment.setVisibility(View.VISIBLE);
        switch (type){
            case -1:
                view_fragment.setVisibility(View.GONE);
                popupWindow.showAtLocation(mMapView, Gravity.CENTER, 0, 0);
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
        // Back closes an open drawer first. Only when the drawer is closed does it ask whether to
        // exit.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // The first listener ends every activity through SDApplication.finishAllActivity; the
            // second only closes the dialog.
            confirmAlert("提示", "确定要退出吗？", "取消", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Releases the map view, location client and geocoder together with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        mLocationClient.stop();
        mSearch.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the resume to the map view, as the Baidu MapView needs its host's lifecycle
        // calls.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * This activity is not finished, so leaving the login screen with back returns here.
     */
    public void toLogin(){
        Intent intent = new Intent(HomeNoLoginActivity.this,LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Asks the server for the latest app version and, when its reply passes the checks below,
     * offers a download dialog.
     */
    private void checkUpdate(){
        UpdateRequestModel model = new UpdateRequestModel();
        UpdateRequest request = new UpdateRequest(model);
        request.setRequestHandler(new BaseRequest.RequestHandler() {
            @Override
            public void requestFinished(BaseRequest request) {
                // Only a valid request whose JSON "code" is 0 is examined. A missing code, a
                // missing data object or an au_ver that does not parse as a float throws, lands in
                // the catch below, and no dialog appears.
                if (Helpers.isRequestValid(request)) {
                    try {
                        int code = request.getResponseObject().getInt("code");
                        if(code == 0){
                            JSONObject dataJson = request.getResponseObject().optJSONObject("data");
                            //更新标题
                            final String au_name = dataJson.optString("au_name");
                            //更新描述
                            final String au_desc = dataJson.optString("au_desc");
                            //版本号
                            final String au_ver = dataJson.optString("au_ver");
                            //下载地址
                            final String au_down_url = dataJson.optString("au_down_url");
                            //是否强制更新
                            final int au_is_force = dataJson.optInt("au_is_force");

                            // The server version is compared as a float with 1.1. For example,
                            // "1.2" gives 1.2 > 1.1 and shows the dialog, while "1.1" or "1.0"
                            // shows nothing.
                            if(Float.parseFloat(au_ver) > 1.1f){
                                confirmAlert(au_name, au_desc, "取消", "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the download address with ACTION_VIEW, so
                                        // whichever app handles that URI, such as a browser,
                                        // performs the download.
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
                    }catch (Exception e){
                    }
                }
            }
        });
        request.executeRequest(this);
    }
}
