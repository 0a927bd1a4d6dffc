/*
 * Shows one errand order fetched by its order number, refreshes it about every ten seconds, and
 * lets the user add a tip, pay again, cancel the order or dial the runner. onResume calls
 * initData, which reads the number from the intent, fetches the detail and restarts the refresh
 * timer. Each successful reply runs initStatus, which picks the visible panels and the cancel
 * text, and then initType, which fills the fields and relabels them by order type. The first reply
 * with status 1 builds the map, a one-shot location request, a countdown popup and the geocoder in
 * initMap. manPhone and cancelMsg are shared by the refresh path and the cancel flow in delOrder.
 */
package user.ermao.errand.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.gson.Gson;

import org.json.JSONObject;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.OrderDetailBean;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.OrderCancelRequest;
import user.ermao.errand.requests.OrderDetailRequest;
import user.ermao.errand.requests.model.OrderCancelRequestModel;
import user.ermao.errand.requests.model.OrderDetailRequestModel;
import user.ermao.errand.utils.Constants;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;
import user.ermao.errand.utils.WaveView;

/**
 * Every clickable view bound in initView, including the two tip-dialog buttons, is routed through
 * the single onClick switch below.
 */
public class OrderDetail2Activity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_back;
    private TextView tv_status;
    private TextView tv_type;
    private View view_order_no_pay;
    private View view_order_no_answer;
    private View view_runman;
    private MapView mMapView;
    /**
     * Stays null until initMap runs on a status 1 reply; onDestroy destroys it only if it was
     * created.
     */
    public GeoCoder mSearch = null;
    private BaiduMap mBaiduMap;
    /**
     * Created and started once, in initMap; onDestroy stops it only when it is non-null.
     */
    public LocationClient mLocationClient = null;
    /**
     * Created in the same initMap block that assigns mMapView, so it is non-null whenever mMapView
     * is non-null; the status branches rely on this when they dismiss it.
     */
    private PopupWindow popupWindow;
    private TextView tv_pop_time;
    /**
     * Set on the first finish of countDownTimer so that the countdown restarts once and not again.
     */
    private boolean isSecond = false;
    /**
     * Sixty seconds with one-second ticks; each tick writes count into the popup label, so it
     * needs tv_pop_time, which initMap assigns before starting this timer.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Keeps the displayed seconds from going below zero if a tick arrives after count has
            // reached 0.
            if (count > 0) {
                count--;
            }
            tv_pop_time.setText(count + "s");
        }

        @Override
        public void onFinish() {
            // The first finish restarts the timer and resets count to 60 for a second minute; any
            // later finish does nothing, so the countdown runs at most twice.
            if (!isSecond) {
                isSecond = true;
                countDownTimer.start();
                count = 60;
            }
        }
    };
    /**
     * Seconds left as shown in the popup; it starts at 60 and is reset to 60 only on the single
     * restart.
     */
    private int count = 60;
    /**
     * Tip choices shown by the picker; picker index i maps to 5 * (i + 1), so index 0 is "5" and
     * index 7 is "40".
     */
    private String[] tipAmounts = new String[]{"5", "10", "15", "20", "25", "30", "35", "40"};
    private TextView tv_add_money;
    private TextView tv_cancel_order;
    private TextView tv_do_pay;
    private WaveView wave_view;
    private NumberPicker np_money;
    private Dialog addMoneyDialog;
    private TextView tv_money_ok;
    private TextView tv_money_cancel;
    /**
     * Read again from the intent on every resume and used for the refresh fetch, the cancel
     * request and both payment intents.
     */
    private String ot_number;
    /**
     * The tick does nothing; each finish fetches the order and restarts the timer, so the detail
     * is polled roughly every ten seconds. onPause does not stop it, so polling goes on while
     * another screen is on top; only onDestroy cancels it.
     */
    private CountDownTimer refreshTimer = new CountDownTimer(10000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            getOrderDetail(ot_number);
            refreshTimer.start();
        }
    };
    private TextView tv_order_number;
    private TextView tv_order_time;
    private TextView tv_start_address;
    private TextView tv_end_address;
    private TextView tv_end_phone;
    private TextView tv_start_phone;
    private View view_start_phone;
    private TextView tv_express_money;
    private TextView tv_other_money;
    private TextView tv_order_money;
    private TextView tv_remark;
    private TextView tv_run_id;
    private TextView tv_run_name;
    private TextView tv_run_phone;
    private TextView tv_start_address_flag;
    private TextView tv_end_address_flag;
    private TextView tv_end_phone_flag;
    private TextView tv_start_phone_flag;
    /**
     * Runner phone taken from each detail reply; it is used both in the status 2 cancel text and
     * as the number dialled after that cancel succeeds.
     */
    private String manPhone = "";
    /**
     * initStatus resets this to the default text on every reply, and delOrder compares against the
     * same literal to tell which cancel path applies, so both texts have to be kept identical.
     */
    private String cancelMsg = "确定要取消订单吗？";
    private TextView tv_total_money;
    private View view_close_show;
    private TextView tv_close_show;
    private View view_comment;
    private TextView tv_comment;
    private TextView tv_mil;
    private AlertDialog.Builder alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail2);
        // This only binds views and builds the tip dialog; the first fetch happens later in
        // onResume through initData, after every field used by the reply handlers has been bound.
        initView();
    }

    /**
     * 初始化窗口，并显示
     */
    public void initPop(LatLng mLatLng) {
        // Needs mSearch, mBaiduMap and popupWindow, all of which initMap assigns; it centres the
        // map on the fix before the popup is shown.
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(mLatLng));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(mLatLng));
        // The popup is centred on the map view and moved up by 150dp through the negative y
        // offset.
        popupWindow.showAtLocation(mMapView, Gravity.CENTER, 0, dp2px(-150));
    }

    public int dp2px(float dpVal) {
        // Adds 0.5 and then casts, which truncates toward zero; with density 3.0, 10dp gives 30.5
        // and becomes 30, and -150dp gives -449.5 and becomes -449.
        return (int) (getResources().getDisplayMetrics().density * dpVal + 0.5f);
    }

    public void initMap() {
        // Status 1 replies call this on every poll, but this guard lets the map, timer, popup,
        // location client and geocoder be built only once for each activity.
        if (mMapView == null) {
            // The popup countdown starts together with the map, so it measures time since the
            // first waiting-for-runner reply, not since the popup became visible.
            countDownTimer.start();
            mMapView = (MapView) findViewById(R.id.bmapView);
            mMapView.setVisibility(View.VISIBLE);
            wave_view.setVisibility(View.VISIBLE);
            mBaiduMap = mMapView.getMap();
            view_close_show.setVisibility(View.VISIBLE);
            View contentView = LayoutInflater.from(this).inflate(R.layout.layout_order_pop, null);
            popupWindow = new PopupWindow();
            popupWindow.setContentView(contentView);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            tv_pop_time = (TextView) contentView.findViewById(R.id.tv_pop_time);
            // The location client is given the application context rather than the activity.
            mLocationClient = new LocationClient(getApplicationContext());
            mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    double lat = bdLocation.getLatitude();
                    double lng = bdLocation.getLongitude();
                    LatLng mLatLng = new LatLng(lat, lng);
                    initPop(mLatLng);
                    // Zooms in after initPop has already centred the map on the fix.
                    mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18));
                    // Overwrites the shared city value with the fix's city.
                    Constants.CITY = bdLocation.getCity();
                }
            });
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
            option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系
            // A scan span of 0 gives a single fix, which centres the map, shows the popup and sets
            // zoom 18; later fixes would show the popup again over a hidden map.
            option.setScanSpan(0);//可选，默认0，即仅定位一次，设置发起连续定位请求的间隔需要大于等于1000ms才是有效的
            option.setOpenGps(true);//可选，默认false,设置是否使用gps
            option.setLocationNotify(true);//可选，默认false，设置是否当gps有效时按照1S1次频率输出GPS结果
            option.setIgnoreKillProcess(false);//可选，默认true，定位SDK内部是一个service，并放到了独立进程。设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
            option.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
            option.setWifiCacheTimeOut(5 * 60 * 1000);//可选，如果设置了该接口，首次启动定位时，会先判断当前WiFi是否超出有效期，若超出有效期，会先重新扫描WiFi，然后定位
            option.setEnableSimulateGps(false);//可选，默认false，设置是否需要过滤gps仿真结果，默认需要
            // Asks for address data in the fix, which the listener reads through getCity.
            option.setIsNeedAddress(true);
            mLocationClient.setLocOption(option);
            mLocationClient.start();
            // Assigned after the location client has started; initPop calls reverseGeoCode on this
            // instance once a fix is delivered.
            mSearch = GeoCoder.newInstance();
            mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
                @Override
                public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

                    // A forward geocode result only resets the zoom level to 18 and does not move
                    // the map.
                    mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18));
                }

                @Override
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {

                }
            });
        }
    }

    public void initView() {
        tv_total_money = (TextView) findViewById(R.id.tv_total_money);
        wave_view = (WaveView) findViewById(R.id.wave_view);
        wave_view.setVisibility(View.VISIBLE);
        // A radius of 0 together with a fixed width of 80 sets up the wave; addWave has to run
        // before start is called later from initStatus.
        wave_view.setImageRadius(dp2px(0));
        wave_view.setWidth(80);
        wave_view.addWave();
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_status = (TextView) findViewById(R.id.tv_status);
        view_order_no_pay = findViewById(R.id.view_order_no_pay);
        view_order_no_answer = findViewById(R.id.view_order_no_answer);
        view_runman = findViewById(R.id.view_runman);
        view_start_phone = findViewById(R.id.view_start_phone);
        tv_order_number = (TextView) findViewById(R.id.tv_order_number);
        tv_order_time = (TextView) findViewById(R.id.tv_order_time);
        tv_start_address_flag = (TextView) findViewById(R.id.tv_start_address_flag);
        tv_start_address = (TextView) findViewById(R.id.tv_start_address);
        tv_end_address_flag = (TextView) findViewById(R.id.tv_end_address_flag);
        tv_end_address = (TextView) findViewById(R.id.tv_end_address);
        tv_end_phone_flag = (TextView) findViewById(R.id.tv_end_phone_flag);
        tv_end_phone = (TextView) findViewById(R.id.tv_end_phone);
        tv_start_phone_flag = (TextView) findViewById(R.id.tv_start_phone_flag);
        tv_start_phone = (TextView) findViewById(R.id.tv_start_phone);
        tv_express_money = (TextView) findViewById(R.id.tv_express_money);
        tv_other_money = (TextView) findViewById(R.id.tv_other_money);
        tv_order_money = (TextView) findViewById(R.id.tv_order_money);
        tv_remark = (TextView) findViewById(R.id.tv_remark);
        tv_run_id = (TextView) findViewById(R.id.tv_run_id);
        tv_run_name = (TextView) findViewById(R.id.tv_run_name);
        tv_run_phone = (TextView) findViewById(R.id.tv_run_phone);
        tv_add_money = (TextView) findViewById(R.id.tv_add_money);
        tv_add_money.setOnClickListener(this);
        tv_cancel_order = (TextView) findViewById(R.id.tv_cancel_order);
        tv_cancel_order.setOnClickListener(this);
        tv_do_pay = (TextView) findViewById(R.id.tv_do_pay);
        tv_do_pay.setOnClickListener(this);

        // The tip dialog is built once here and reused on every tap, keeping the picker position
        // between openings.
        addMoneyDialog = new Dialog(this);
        addMoneyDialog.setCanceledOnTouchOutside(false);
        Window window = addMoneyDialog.getWindow();
        // Android requires window features to be requested before the content view is set, so this
        // call has to stay ahead of setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent background lets only the dialog layout's own shapes show.
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        addMoneyDialog.setContentView(R.layout.dialog_add_money_pick);
        // Called after setContentView so that the dialog stretches to the full screen width while
        // its height follows its content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        np_money = (NumberPicker) addMoneyDialog.findViewById(R.id.np_money);
        tv_money_ok = (TextView) addMoneyDialog.findViewById(R.id.tv_money_ok);
        tv_money_ok.setOnClickListener(this);
        tv_money_cancel = (TextView) addMoneyDialog.findViewById(R.id.tv_money_cancel);
        tv_money_cancel.setOnClickListener(this);
        // The picker value is an index 0..7 into tipAmounts, not an amount. Displayed values are set
        // before the max so the array length always covers max - min + 1.
        np_money.setDisplayedValues(tipAmounts);
        np_money.setMinValue(0);
        np_money.setMaxValue(tipAmounts.length - 1);
        // Starts on index 0, which is the 5 tip.
        np_money.setValue(0);
        view_close_show = findViewById(R.id.view_close_show);
        view_close_show.setOnClickListener(this);
        tv_close_show = (TextView) findViewById(R.id.tv_close_show);
        // The runner phone text acts as a dial button; onClick ignores the tap when the text is
        // empty.
        tv_run_phone.setOnClickListener(this);
        view_comment = findViewById(R.id.view_comment);
        tv_comment = (TextView) findViewById(R.id.tv_comment);
        tv_mil = (TextView) findViewById(R.id.tv_mil);
    }

    public void initData() {
        ot_number = getIntent().getStringExtra("ot_number");
        getOrderDetail(ot_number);
        // Cancelling first clears any pending schedule, so each resume leaves exactly one
        // ten-second cycle running instead of stacking them.
        refreshTimer.cancel();
        refreshTimer.start();
    }

    public void initStatus(int status) {
        // Every reply first hides all three panels and restores the default cancel text, so only
        // the branch for the current status shows anything; a status outside 0 to 5 leaves the
        // panels hidden and the status label unchanged.
        view_order_no_answer.setVisibility(View.GONE);
        view_order_no_pay.setVisibility(View.GONE);
        view_runman.setVisibility(View.GONE);
        cancelMsg = "确定要取消订单吗？";
        switch (status) {
            case 0:
                tv_status.setText("待支付");
                view_order_no_pay.setVisibility(View.VISIBLE);
                wave_view.setVisibility(View.GONE);
                // mMapView is non-null only after a status 1 reply; popupWindow was created
                // alongside it, so dismissing it here is paired with that check.
                if (mMapView != null) {
                    mMapView.setVisibility(View.GONE);
                    popupWindow.dismiss();
                    view_close_show.setVisibility(View.GONE);
                }
                break;
            case 1:
                tv_status.setText("待接单");
                view_order_no_answer.setVisibility(View.VISIBLE);
                tv_add_money.setVisibility(View.VISIBLE);
                // Builds the map only on the first call; later polls skip straight to restarting
                // the wave animation.
                initMap();
                wave_view.start();
                break;
            case 2:
                tv_status.setText("进行中");
                view_runman.setVisibility(View.VISIBLE);
                // In progress shows the runner panel and the waiting panel together, but hides the
                // add-tip button so no tip can be added.
                view_order_no_answer.setVisibility(View.VISIBLE);
                tv_add_money.setVisibility(View.GONE);
                wave_view.setVisibility(View.GONE);
                // manPhone was set from this same reply just before initStatus was called, so the
                // text carries the current runner number.
                cancelMsg = "订单进行中，若取消请点击确定并与跑男电话联系！\n跑男电话：" + manPhone;
                if (mMapView != null) {
                    mMapView.setVisibility(View.GONE);
                    popupWindow.dismiss();
                    view_close_show.setVisibility(View.GONE);
                }
                break;
            case 3:
                tv_status.setText("待收货");
                view_runman.setVisibility(View.VISIBLE);
                wave_view.setVisibility(View.GONE);
                if (mMapView != null) {
                    mMapView.setVisibility(View.GONE);
                    popupWindow.dismiss();
                    view_close_show.setVisibility(View.GONE);
                }
                break;
            case 4:
                tv_status.setText("已完成");
                view_runman.setVisibility(View.VISIBLE);
                wave_view.setVisibility(View.GONE);
                if (mMapView != null) {
                    mMapView.setVisibility(View.GONE);
                    popupWindow.dismiss();
                    view_close_show.setVisibility(View.GONE);
                }
                break;
            case 5:
                tv_status.setText("已取消");
                wave_view.setVisibility(View.GONE);
                if (mMapView != null) {
                    mMapView.setVisibility(View.GONE);
                    popupWindow.dismiss();
                    view_close_show.setVisibility(View.GONE);
                }
                break;
        }
    }

    public void initType(OrderDetailBean order) {
        // Restored on every reply because type 1 hides this row; without the reset a later reply
        // of another type would keep it hidden.
        view_start_phone.setVisibility(View.VISIBLE);
        tv_order_number.setText(order.ot_number);
        tv_order_time.setText(order.ot_sysdate);
        tv_start_address.setText(order.ot_start_adr);
        tv_start_phone.setText(order.ot_start_mobile);
        tv_end_address.setText(order.ot_end_adr);
        tv_end_phone.setText(order.ot_end_mobile);
        tv_express_money.setText(order.ot_add_price + "元");
        tv_other_money.setText(order.ot_express_money + "元");
        tv_order_money.setText(order.ot_total_money + "元");
        tv_total_money.setText(order.ot_real_money + "元");
        tv_remark.setText(order.ot_remark);
        tv_run_id.setText(order.ot_rm_code);
        tv_run_name.setText(order.ot_rm_name);
        tv_run_phone.setText(order.ot_rm_mobile);
        // Set again from the same reply that getOrderDetail already used, so it matches the runner
        // phone text shown.
        manPhone = order.ot_rm_mobile;
        switch (order.ot_type) {
            case 1:
                tv_start_address_flag.setText("购买地址");
                tv_end_address_flag.setText("收货地址");
                tv_end_phone_flag.setText("收货电话");
                // Only the buy type hides the start phone row and leaves its label untouched.
                view_start_phone.setVisibility(View.GONE);
                tv_type.setText("帮我买");
                break;
            case 2:
                tv_start_address_flag.setText("发货地址");
                tv_start_phone_flag.setText("发货电话");
                tv_end_address_flag.setText("收货地址");
                tv_end_phone_flag.setText("收货电话");
                tv_type.setText("帮我送");
                break;
            case 3:
                tv_start_address_flag.setText("发货地址");
                tv_start_phone_flag.setText("发货电话");
                tv_end_address_flag.setText("收货地址");
                tv_end_phone_flag.setText("收货电话");
                tv_type.setText("帮我取");
                break;
            case 4:
                // The queue type reuses the address and phone fields, labelling them for queue
                // hours, queue minutes, queue location and contact phone.
                tv_start_address_flag.setText("排队小时");
                tv_start_phone_flag.setText("排队分钟");
                tv_end_address_flag.setText("排队地点");
                tv_end_phone_flag.setText("联系电话");
                tv_type.setText("帮我排");
                break;
        }
        // Hidden first so that a reply with an empty va_desc clears any text shown earlier.
        view_comment.setVisibility(View.GONE);
        if (!Helpers.isEmpty(order.va_desc)) {
            view_comment.setVisibility(View.VISIBLE);
            tv_comment.setText(order.va_desc);
        }

        // The mileage is shown with a kilometre suffix.
        tv_mil.setText(order.ot_total_mileage + "公里");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back://返回键
                onBackPressed();
                break;
            case R.id.tv_add_money://加小费
                // Avoids calling show again while the dialog is already open.
                if (!addMoneyDialog.isShowing()) {
                    addMoneyDialog.show();
                }
                break;
            case R.id.tv_cancel_order://取消订单
                // The first listener sends the cancel request and the second only closes the
                // dialog; the message shown is whatever cancelMsg held after the last refresh.
                confirmAlert("提示", cancelMsg, "取消", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        delOrder(ot_number);
                        dialogInterface.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                break;
            case R.id.tv_do_pay://支付订单
                Intent intent = new Intent(this, PaymentActivity.class);
                intent.putExtra("ot_number", ot_number);
                // The same payment screen is reused; the flag value tells it whether to repay the
                // order ("PayAgain") or to charge a tip ("Express").
                intent.putExtra("flag", "PayAgain");
                startActivity(intent);
                break;
            case R.id.tv_money_cancel://加小费弹窗取消键
                addMoneyDialog.dismiss();
                break;
            case R.id.tv_money_ok://加小费弹窗确定键
                addMoneyDialog.dismiss();
                Intent intentA = new Intent(this, PaymentActivity.class);
                intentA.putExtra("ot_number", ot_number);
                // The picker value is an index, so for example value 2 sends "15" as the amount to
                // pay.
                intentA.putExtra("pay_money", tipAmounts[np_money.getValue()]);
                intentA.putExtra("flag", "Express");
                startActivity(intentA);
                break;
            case R.id.tv_run_phone:
                // Opens the dialler with the number prefilled and does not place the call; an
                // empty number does nothing.
                if (!Helpers.isEmpty(tv_run_phone.getText().toString())) {
                    Intent intentS = new Intent(Intent.ACTION_DIAL);
                    Uri data = Uri.parse("tel:" + tv_run_phone.getText().toString());
                    intentS.setData(data);
                    startActivity(intentS);
                }
                break;
            case R.id.view_close_show://关闭窗口
                // Toggles the map, the wave and the popup together and flips the arrow icon, so
                // the three are always shown or hidden as a group.
                if (mMapView.getVisibility() == View.VISIBLE) {
                    mMapView.setVisibility(View.GONE);
                    wave_view.setVisibility(View.GONE);
                    popupWindow.dismiss();
                    tv_close_show.setBackgroundResource(R.mipmap.icon_arrow_down);
                } else {
                    mMapView.setVisibility(View.VISIBLE);
                    wave_view.setVisibility(View.VISIBLE);
                    popupWindow.showAtLocation(mMapView, Gravity.CENTER, 0, dp2px(-150));
                    tv_close_show.setBackgroundResource(R.mipmap.icon_arrow_up);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止定时刷新和定位，避免页面销毁后继续回调
        refreshTimer.cancel();
        // The popup countdown is stopped together with the refresh timer.
        countDownTimer.cancel();
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        if (mMapView != null) {
            // The map view gets the same destroy call as the activity, and the popup tied to it is
            // dismissed as well.
            mMapView.onDestroy();
            popupWindow.dismiss();
        }
        if (mSearch != null)
            mSearch.destroy();
        if (wave_view != null) {
            wave_view.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            // The map only receives resume once it exists, which is after the first status 1
            // reply.
            mMapView.onResume();
        }
        // Each resume fetches again, so returning from the payment screen shows the updated status
        // at once.
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The map view gets pause as the activity pauses.
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    /**
     * 获取订单详情
     */
    private void getOrderDetail(String ot_number) {
        // The token comes from the cached user file; when no cached user exists, no request is
        // sent and no error is shown.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            OrderDetailRequestModel requestModel = new OrderDetailRequestModel();
            requestModel.ot_number = ot_number;
            requestModel.token = oldUserBean.token;
            OrderDetailRequest mRequest = new OrderDetailRequest(requestModel);
            mRequest.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                // optJSONObject returns null when "data" is missing, and the NPE
                                // from toString is caught below and shown as the same error alert.
                                JSONObject data = request.getResponseObject().optJSONObject("data");
                                Gson gson = new Gson();
                                OrderDetailBean orderDetailBean = gson.fromJson(data.toString(), OrderDetailBean.class);
                                // Stored before initStatus runs so that the status 2 cancel text
                                // includes this reply's runner phone.
                                manPhone = orderDetailBean.ot_rm_mobile;
                                initStatus(orderDetailBean.ot_status);
                                initType(orderDetailBean);
                            } else {
                                // A non-zero code, an exception while parsing or an invalid
                                // request all lead to the same error alert; the screen keeps its
                                // previous values.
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
            mRequest.executeRequest(this);
        }
    }

    /**
     * 取消订单
     */
    private void delOrder(String ot_number) {
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            OrderCancelRequestModel requestModel = new OrderCancelRequestModel();
            requestModel.token = oldUserBean.token;
            requestModel.ot_number = ot_number;
            OrderCancelRequest mRequest = new OrderCancelRequest(requestModel);
            // The progress dialog is shown before the request starts, and the handler closes it
            // first on every outcome.
            showProgressDialog();
            mRequest.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                // The default text means the last refresh was not status 2, so a
                                // toast is enough; otherwise the dialler opens with the runner
                                // phone, for example when the order was still in progress.
                                if (cancelMsg.equals("确定要取消订单吗？")) {
                                    showSafeToast("取消订单成功");
                                } else {
                                    Intent intentS = new Intent(Intent.ACTION_DIAL);
                                    Uri data = Uri.parse("tel:" + manPhone);
                                    intentS.setData(data);
                                    startActivity(intentS);
                                }
                                // The screen closes after either success path, which also ends
                                // polling through onDestroy.
                                finish();
                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                        }
                    } else {
                        // The progress dialog has already been closed, so only the error alert
                        // stays and the screen remains open.
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                    }
                }
            });
            mRequest.executeRequest(this);
        }
    }

}
