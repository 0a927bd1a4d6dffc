/*
 * Lets the user edit one saved address on a Baidu map and submit it to the server. The activity
 * must be started with a Serializable extra "address" holding an AddressBean, which initData reads
 * into the views. initMap requests a single location fix and centres the map on the saved
 * coordinates or on the device position. When the user finishes moving the map, the new centre is
 * reverse-geocoded and its coordinates are written into the bean. A picker screen (request 1) or a
 * contact chooser (request 6) can also fill fields, and saveAddress checks all fields before
 * sending them with the cached user's token.
 */
package user.ermao.errand.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.AddressBean;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.AddressEditRequest;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.model.AddressEditRequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

public class AddressEditActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The address being edited; its va_lat and va_lng change through initPop and through the
     * request 1 result, and saveAddress sends these values, not the ones the activity was started
     * with.
     */
    private AddressBean addressBean;

    private ImageView iv_back;
    private TextView tv_title;
    private TextView tv_save;
    private EditText et_address_second;
    private EditText et_user_name;
    private EditText et_user_phone;
    private TextView tv_address_main;
    private ImageView iv_contact;

    // 定位相关
    public LocationClient mLocationClient = null;
    /**
     * Its reverse-geocode results are delivered asynchronously to the listener set in initMap,
     * which overwrites tv_address_main with the returned address.
     */
    public GeoCoder mSearch = null;

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * Shown at the centre as a fixed pin while the map moves beneath it, so the pin marks the
     * map's target point.
     */
    private PopupWindow popupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_edit);
        initView();
        initMap();
        initData();
    }

    /**
     * Sets up the map, a centered popup used as a marker, a single location fix and the
     * reverse geocoder that fills the main address label.
     */
    public void initMap(){
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // Inflated without a parent, so the root's layout params from XML are not applied; the
        // next lines set the popup's size to WRAP_CONTENT by hand.
        View popView = LayoutInflater.from(this).inflate(R.layout.layout_map_pop, null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(popView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //定位
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // With a scan span of 0 this runs once, for the one fix.
                double latitude = bdLocation.getLatitude();
                double longitude = bdLocation.getLongitude();
                LatLng sourceLatLng;
                // Only va_lat is checked here, yet va_lng is parsed as well. The first branch
                // keeps saved coordinates and skips the reverse lookup. The second branch goes
                // through initPop, which writes the device coordinates into addressBean.
                if(!Helpers.isEmpty(addressBean.va_lat)){
                    sourceLatLng = new LatLng(Double.parseDouble(addressBean.va_lat),Double.parseDouble(addressBean.va_lng));
                    initPopNoSearch(sourceLatLng);
                }else{
                    sourceLatLng = new LatLng(latitude,longitude);
                    initPop(sourceLatLng);
                }
                // Zoom is set to level 18 once; later zooming by the user is kept.
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18));
            }
        });
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // 设置定位模式：高精度

        option.setCoorType("bd09ll");
        // 设置返回经纬度坐标类型：百度经纬度坐标

        option.setScanSpan(0);
        // 设置发起定位请求的间隔，单位ms

        option.setOpenGps(true);
        // 使用gps

        option.setLocationNotify(true);

        option.setIgnoreKillProcess(false);

        option.SetIgnoreCacheException(false);

        // 5*60*1000 = 300000 ms, so cached Wi-Fi data up to five minutes old may be used for the
        // fix.
        option.setWifiCacheTimeOut(5*60*1000);

        option.setEnableSimulateGps(false);

        option.setIsNeedAddress(true);
        // 需要地址信息

        mLocationClient.setLocOption(option);

        // start only starts the client; the fix arrives later in onReceiveLocation, which then
        // centres the map and shows the pin.
        mLocationClient.start();
        // 发起定位请求

        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {}

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {}

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {}

            // Each time a map movement ends, the new centre goes to initPop, which stores it in
            // addressBean and starts a reverse lookup, so dragging the map both moves the pin and
            // replaces the main address text.
            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                initPop(mapStatus.target);
            }
        });

        mSearch =  GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {}
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                // Because the lookup is asynchronous, the label can briefly show the previous
                // address while addressBean already holds the new coordinates.
                tv_address_main.setText(reverseGeoCodeResult.getAddress());
            }
        });

    }

    /**
     * Coordinates are stored as strings by String.valueOf, so a latitude of 39.915 becomes
     * "39.915"; saveAddress later sends these strings unchanged as va_lat and va_lng.
     */
    public void initPop(LatLng sourceLatLng){
        // 反查地址，并把地图中心移到该坐标
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(sourceLatLng));
        addressBean.va_lat = String.valueOf(sourceLatLng.latitude);
        addressBean.va_lng = String.valueOf(sourceLatLng.longitude);
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(sourceLatLng);
        mBaiduMap.setMapStatus(msu);
        // showAtLocation places the popup relative to the window that holds mMapView, so with zero
        // offsets and Gravity.CENTER it sits at the window's centre, not necessarily the map
        // view's centre.
        popupWindow.showAtLocation(mMapView, Gravity.CENTER, 0, 0);
    }

    /**
     * Same move-and-show steps as initPop, but it neither starts a geocode nor writes addressBean,
     * so a label set from saved data or from the picker result is not replaced by it.
     */
    public void initPopNoSearch(LatLng sourceLatLng){
        // 把地图中心移到该坐标
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(sourceLatLng);
        mBaiduMap.setMapStatus(msu);
        popupWindow.showAtLocation(mMapView, Gravity.CENTER, 0, 0);
    }

    public void initView(){
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_address_main = (TextView) findViewById(R.id.tv_address_main);
        tv_address_main.setOnClickListener(this);
        et_address_second = (EditText) findViewById(R.id.et_address_second);
        et_user_name = (EditText) findViewById(R.id.et_user_name);
        et_user_phone = (EditText) findViewById(R.id.et_user_phone);
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_save.setOnClickListener(this);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        iv_contact = (ImageView) findViewById(R.id.iv_contact);
        iv_contact.setOnClickListener(this);
    }

    public void initData(){
        // Needs both an extras Bundle and the "address" entry; without them addressBean stays null
        // and every later access to it fails.
        addressBean = (AddressBean) getIntent().getExtras().getSerializable("address");
        // va_type must be non-null here; "0", "1" and "2" pick the home, company and details
        // titles, and any other value keeps the title from the layout.
        if(addressBean.va_type.equals("0")){
            tv_title.setText("设置家的地址");
        }else if(addressBean.va_type.equals("1")){
            tv_title.setText("设置公司地址");
        }else if(addressBean.va_type.equals("2")){
            tv_title.setText("补充地址详情");
        }
        // Each field is copied only when the bean value is non-empty, so empty bean fields keep
        // whatever the layout shows.
        if(!Helpers.isEmpty(addressBean.va_man)){
            et_user_name.setText(addressBean.va_man);
        }
        if(!Helpers.isEmpty(addressBean.va_mobile)){
            et_user_phone.setText(addressBean.va_mobile);
        }
        if(!Helpers.isEmpty(addressBean.va_adr)){
            tv_address_main.setText(addressBean.va_adr);
        }
        if(!Helpers.isEmpty(addressBean.va_adr_details)){
            et_address_second.setText(addressBean.va_adr_details);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_contact:
                // 跳转到联系人的目录
                Intent intent2 = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Request code 6 is handled in onActivityResult, where the picked contact's phone
                // goes into et_user_phone.
                startActivityForResult(intent2, 6);
                break;
            case R.id.tv_address_main:
                Intent intent3 = new Intent(this,AddressEditSecondActivity.class);
                // The current title is passed so the picker screen can show the same heading; its
                // result returns under request code 1.
                intent3.putExtra("title",tv_title.getText().toString());
                startActivityForResult(intent3,1);
                break;
            case R.id.tv_save:
                saveAddress();
                break;
        }
    }

    private void saveAddress(){
        // 校验坐标和用户填写的信息，然后一起提交到服务端
        if((!Helpers.isEmpty(addressBean.va_lat))&&(!Helpers.isEmpty(addressBean.va_lng))){
            if(Helpers.isEmpty(tv_address_main.getText().toString())){
                showSafeToast("主要地址不能为空");
            }else if(Helpers.isEmpty(et_address_second.getText().toString())){
                showSafeToast("补充地址不能为空");
            }else if(Helpers.isEmpty(et_user_name.getText().toString())){
                showSafeToast("联系人不能为空");
            }else if(Helpers.isEmpty(et_user_phone.getText().toString())){
                showSafeToast("联系电话不能为空");
            }else{
                // If no cached user object can be read, the method ends with no request and no
                // message.
                UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
                if (oldUserBean != null) {//上传信息
                    AddressEditRequestModel editRequestModel = new AddressEditRequestModel();
                    editRequestModel.token = oldUserBean.token;
                    // va_id is converted with String.valueOf, so a numeric id like 12 is sent as
                    // "12".
                    editRequestModel.va_id = String.valueOf(addressBean.va_id);
                    try {
                        // Address, details and contact name are URL-encoded as UTF-8 before
                        // sending, while phone, type and coordinates go as plain strings; if
                        // encoding throws, the fields not yet set stay at their defaults.
                        editRequestModel.va_adr               = URLEncoder.encode(tv_address_main.getText().toString(),"UTF-8");
                        editRequestModel.va_adr_details       = URLEncoder.encode(et_address_second.getText().toString(),"UTF-8");
                        editRequestModel.va_man               = URLEncoder.encode(et_user_name.getText().toString(),"UTF-8");
                    }catch (UnsupportedEncodingException e){
                        e.printStackTrace();
                    }
                    editRequestModel.va_type              = addressBean.va_type;
                    editRequestModel.va_lat               = addressBean.va_lat;
                    editRequestModel.va_lng               = addressBean.va_lng;
                    editRequestModel.va_mobile            = et_user_phone.getText().toString();
                    AddressEditRequest request = new AddressEditRequest(editRequestModel);
                    showProgressDialog();
                    request.setRequestHandler(new BaseRequest.RequestHandler() {
                        @Override
                        public void requestFinished(BaseRequest request) {
                            cancelProgressDialog();
                            if (Helpers.isRequestValid(request)) {
                                try {
                                    // Only a response whose "code" is 0 counts as success; any
                                    // other code, a parse failure or an invalid request all show
                                    // the same error alert with the request's status message.
                                    int code = request.getResponseObject().getInt("code");
                                    if (code == 0) {
                                        showSafeToast("保存成功");
                                        // finish returns to the previous screen without setting a
                                        // result.
                                        finish();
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
        }else{
            showSafeToast("地址解析异常，请检查网络");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (data != null) {
                    // The picker's result carries the extras "lat", "lng", "city" and "district";
                    // the label is city and district joined with no separator, so "Beijing" and
                    // "Haidian" show as "BeijingHaidian".
                    addressBean.va_lat = data.getStringExtra("lat");
                    addressBean.va_lng = data.getStringExtra("lng");
                    tv_address_main.setText(data.getStringExtra("city") + data.getStringExtra("district"));
                    LatLng sourceLatLng = new LatLng(Double.parseDouble(addressBean.va_lat),Double.parseDouble(addressBean.va_lng));
                    // initPopNoSearch is used so this call starts no reverse lookup over the city
                    // and district label just set.
                    initPopNoSearch(sourceLatLng);
                }
                break;
            case 6:
                if (data != null) {
                    Uri uri = data.getData();
                    // 调用方法得到联系人
                    String[] contacts;
                    try {
                        contacts = getPhoneContacts(uri);
                        // Only element 1 of the returned array is used, as the phone number; any
                        // exception while reading the contact is printed and leaves the phone
                        // field unchanged.
                        et_user_phone.setText(contacts[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location is stopped, and the map view and geocoder are released here.
        mLocationClient.stop();
        mMapView.onDestroy();
        mSearch.destroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时must执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();
    }
    /**
     *
     * Activity生命周期的方法之一，当该Activity不在显示的时候调用，实现暂停地图的功能
     */
    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时must执行mMapView. onPause ()，实现地图生命周期管理
        mMapView.onPause();
    }
}
