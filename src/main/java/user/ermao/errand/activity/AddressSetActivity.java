/*
 * Lets the user pick a delivery point on a Baidu map and returns it to the caller as a city, an
 * address text and coordinates. onCreate must run initView before initMap, because the map, the
 * pop-up and the listeners attach to views found there. initData then supplies the list adapter
 * that the search callbacks fill. The chosen point is held in suggestionMain, which the confirm
 * button returns. It is set by a one-time location fix, by a finished map move, by a tap on a list
 * row, or by a pick coming back from the search screen. Geocoded text written into the main
 * address view starts a nearby suggestion search through its text watcher. The history and
 * favourites tabs fill the same RecyclerView from server requests that need the cached user token.
 */
package user.ermao.errand.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.AddressClearHisRequest;
import user.ermao.errand.requests.AddressDeleteRequest;
import user.ermao.errand.requests.AddressEditRequest;
import user.ermao.errand.requests.AddressHistoryRequest;
import user.ermao.errand.requests.AddressQueryRequest;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.model.AddressDeleteRequestModel;
import user.ermao.errand.requests.model.AddressEditRequestModel;
import user.ermao.errand.requests.model.AddressQueryRequestModel;
import user.ermao.errand.requests.model.CommonRequestModel;
import user.ermao.errand.utils.Constants;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

/**
 * Serves as the click listener for the back button, the confirm button, the main address view and
 * the three tabs; onClick dispatches on the view id.
 */
public class AddressSetActivity extends BaseActivity implements View.OnClickListener {

    // 百度地图控件
    private MapView mMapView = null;
    // 百度地图对象
    private BaiduMap mBaiduMap;
    /**
     * 定位SDK的核心类
     */
    public LocationClient mLocationClient = null;
    // 搜索模块
    public GeoCoder mSearch = null;
    /**
     * Returns place suggestions for the main address text, always searched with Constants.CITY as
     * the city; results are kept only while the nearby tab is active.
     */
    public SuggestionSearch mSuggestionSearch = null;


    /**
     * Shown with Gravity.CENTER each time the map is moved to a point; the map moves under it, so
     * the pop-up itself never needs repositioning.
     */
    private PopupWindow popupWindow;
    private TextView tv_addr_ok;
    private ImageView iv_back;
    /**
     * Its text is always appended to the returned address, though the field is only made visible
     * after a list row is picked.
     */
    private EditText et_address_second;

    private TextView tv_nearby, tv_history, tv_collect, tv_clear_his;
    private RecyclerView rv_result_list;
    /**
     * One adapter serves all three tabs; setData swaps which of the three lists below it shows.
     */
    private ResultAdapter resultAdapter;

    /**
     * Backing lists for the nearby, history and favourites tabs. Each loader clears and refills
     * its list in place, so the adapter, which holds the same list object, shows the new rows
     * after notifyDataSetChanged.
     */
    private List<AddrMap> addrMapsSuggest = new ArrayList<>();
    private List<AddrMap> addrMapsHis = new ArrayList<>();
    private List<AddrMap> addrMapsCollect = new ArrayList<>();

    /**
     * True while the nearby tab is selected; it gates both the search started by the text watcher
     * and the handling of suggestion results.
     */
    private boolean isSuggest = true;

    private TextView tv_address_main;

    /**
     * Starts with null city, district, lat and lng and an empty key; the map-move check treats a
     * null lat as "nothing chosen yet".
     */
    private AddrMap suggestionMain = new AddrMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_set);

        // The suggestion callback built in initMap writes into resultAdapter, which initData
        // creates, so all three calls must finish before any search result is handled.
        initView();
        initMap();
        initData();
    }

    /**
     * Sets up a single high-accuracy location request, the map-move listener and both search
     * clients with their callbacks. Chained effect: a fix leads to a reverse geocode, the geocode
     * sets the main text, that text starts a suggestion search, and the results fill the list.
     */
    public void initMap() {
        // -----------location config ------------  
        mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类  
        // A null location is ignored, leaving the map where it is.
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location != null) {
                    double locationLatitude = location.getLatitude();
                    double locationLongitude = location.getLongitude();
                    // 构造定位数据  
                    LatLng locationPositon = new LatLng(locationLatitude, locationLongitude);
                    initPop(locationPositon);
                    // 改变地图状态  
                    mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18));
                }
            }
        });

        // All options are set on this object and handed over through setLocOption before start(),
        // so the first request already uses them. bd09ll is the Baidu map's own coordinate system,
        // which lets the fix feed the map and the geocoder unchanged.
        LocationClientOption locationOption = new LocationClientOption();
        // 设置locationClientOption  
        locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

        // 打开GPS  
        locationOption.setOpenGps(true);

        // 设置坐标类型  
        locationOption.setCoorType("bd09ll");

        // 设置扫描间隔，单位是毫秒  
        int span = 0;
        // A span of 0 asks for one fix only: it centres the map on the device, starts a reverse
        // geocode and zooms to 18 once, so later pans and picks keep the user's point.
        locationOption.setScanSpan(span);

        locationOption.setLocationNotify(true);
        locationOption.setIgnoreKillProcess(false);
        locationOption.SetIgnoreCacheException(false);
        locationOption.setWifiCacheTimeOut(300000);
        locationOption.setEnableSimulateGps(false);
        // 需要返回地址信息（城市）
        locationOption.setIsNeedAddress(true);

        // 设置 LocationClientOption  
        mLocationClient.setLocOption(locationOption);

        // 开启定位  
        mLocationClient.start();

        // The first three callbacks stay empty; only a finished move is acted on.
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
                // Every pan or zoom that finishes away from the chosen point reverse-geocodes the
                // new centre and shows the pop-up there, so the picked point follows the map
                // centre. The map reports the app's own moves too: one that ends on the chosen
                // point (initPopNoSearch after a pick) keeps the picked address.
                LatLng target = mapStatus.target;
                // String.valueOf of a double parses back to exactly the same value, so exact
                // comparison works for points stored from a LatLng. Example: after a pick with lat
                // "39.9" and lng "116.4", initPopNoSearch moves to (39.9, 116.4), both comparisons
                // are false and no geocode runs. A move to (39.91, 116.4) differs, so initPop
                // looks it up.
                if (suggestionMain.lat == null || target.latitude != Double.parseDouble(suggestionMain.lat)
                        || target.longitude != Double.parseDouble(suggestionMain.lng))
                    initPop(target);
            }
        });

        // 初始化Geo搜索模块  
        mSearch = GeoCoder.newInstance();

        // Only the reverse direction is used; forward geocode results are ignored.
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                // A null result changes nothing, and the main text and the chosen point stay as
                // they were.
                if (reverseGeoCodeResult != null) {
                    // Setting this text fires the watcher from initView, which starts a suggestion
                    // search for the address when isSuggest and autoFlag are both true.
                    tv_address_main.setText(reverseGeoCodeResult.getAddress());
                    // A looked-up point is a new choice, not an edit of a picked list entry.
                    // district holds the full formatted address from the reverse geocode, not just
                    // the district name. That address starts with the city, so city stays empty.
                    suggestionMain = new AddrMap();
                    suggestionMain.city = "";
                    suggestionMain.district = reverseGeoCodeResult.getAddress();
                    // The stored point is the geocoder's own location. It is what the confirm
                    // button returns and what the next finished map move is compared with.
                    suggestionMain.lat = String.valueOf(reverseGeoCodeResult.getLocation().latitude);
                    suggestionMain.lng = String.valueOf(reverseGeoCodeResult.getLocation().longitude);
                }
            }
        });

        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(new OnGetSuggestionResultListener() {
            @Override
            public void onGetSuggestionResult(SuggestionResult suggestionResult) {
                // Results that come back after the user has moved to another tab are dropped;
                // switching back to nearby searches again.
                if (!isSuggest)
                    return;
                // The list is emptied before it is refilled, so an empty or failed result leaves
                // the nearby tab with no rows.
                addrMapsSuggest.clear();
                try {
                    // If getAllSuggestions returns null, the for-each throws NullPointerException;
                    // the catch below absorbs it and the list stays cleared.
                    for (SuggestionResult.SuggestionInfo info : suggestionResult.getAllSuggestions()) {
                        // A suggestion without a point cannot move the map; skip it, keep the rest.
                        if (info.pt == null)
                            continue;
                        AddrMap addr = new AddrMap();
                        addr.city = info.city;
                        addr.district = info.district;
                        addr.key = info.key;
                        addr.lat = String.valueOf(info.pt.latitude);
                        addr.lng = String.valueOf(info.pt.longitude);
                        addrMapsSuggest.add(addr);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // The adapter is pointed back at the suggestion list here because the history and
                // favourites loaders replace its data.
                resultAdapter.setData(addrMapsSuggest);
                resultAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sends the lookup first, then centres the map, then shows the pop-up. Centring ends in
     * onMapStatusChangeFinish, whose check against suggestionMain decides whether another lookup
     * follows.
     */
    public void initPop(LatLng ll) {
        // 反Geo搜索  
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));

        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(ll));

        popupWindow.showAtLocation(mMapView, Gravity.CENTER, 0, 0);
    }

    /**
     * Used for points that are already known, from a list row or a search-screen pick. It centres
     * the map and shows the pop-up but sends no reverse geocode, so suggestionMain keeps the
     * picked entry's texts instead of the geocoder's address.
     */
    public void initPopNoSearch(LatLng ll) {
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(ll));
        popupWindow.showAtLocation(mMapView, Gravity.CENTER, 0, 0);
    }

    /**
     * Finds the views and wires their listeners; initMap relies on mBaiduMap, popupWindow and
     * tv_address_main being set here.
     */
    public void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        et_address_second = (EditText) findViewById(R.id.et_address_second);

        tv_addr_ok = (TextView) findViewById(R.id.tv_addr_ok);
        tv_addr_ok.setOnClickListener(this);

        // The layout is inflated with a null parent, so its root layout params are not applied;
        // width and height are set on the window instead.
        View popView = LayoutInflater.from(this).inflate(R.layout.layout_map_pop, null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(popView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();

        rv_result_list = (RecyclerView) findViewById(R.id.rv_result_list);
        tv_address_main = (TextView) findViewById(R.id.tv_address_main);
        tv_address_main.setOnClickListener(this);
        // Every change of the main text passes through afterTextChanged, whether it comes from the
        // geocoder, a list pick or the search screen's result.
        tv_address_main.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // On the history and favourites tabs a text change neither searches nor resets
                // autoFlag.
                if (isSuggest) {
                    // The keyword is the whole main text, and the city passed is always
                    // Constants.CITY.
                    if (autoFlag)
                        mSuggestionSearch.requestSuggestion((new SuggestionSearchOption()).keyword(editable.toString()).city(Constants.CITY));
                    else {
                        // 由列表选中触发的文字变化不再搜索，仅重置标记
                        autoFlag = true;
                    }

                }

            }
        });
        rv_result_list.setLayoutManager(new LinearLayoutManager(this));
        rv_result_list.setItemAnimator(new DefaultItemAnimator());

        tv_nearby = (TextView) findViewById(R.id.tv_nearby);
        tv_history = (TextView) findViewById(R.id.tv_history);
        tv_collect = (TextView) findViewById(R.id.tv_collect);
        tv_clear_his = (TextView) findViewById(R.id.tv_clear_his);

        tv_nearby.setOnClickListener(this);
        tv_history.setOnClickListener(this);
        tv_collect.setOnClickListener(this);
        tv_clear_his.setOnClickListener(this);

    }

    /**
     * The adapter starts on the nearby list, matching the initial value of isSuggest.
     */
    public void initData() {
        resultAdapter = new ResultAdapter();
        resultAdapter.setData(addrMapsSuggest);
        rv_result_list.setAdapter(resultAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_addr_ok:
                // Returns the chosen point with result code 2. The district extra joins district,
                // key and the detail text with no separators: "A Road", "No. 5" and "Room 2" give
                // "A RoadNo. 5Room 2". If nothing was chosen yet, district is null and the text
                // starts with "null", and the lat and lng extras are null.
                Intent intent = new Intent();
                intent.putExtra("city", suggestionMain.city);
                intent.putExtra("district", suggestionMain.district + suggestionMain.key + et_address_second.getText().toString());
                intent.putExtra("lat", suggestionMain.lat);
                intent.putExtra("lng", suggestionMain.lng);
                setResult(2, intent);
                finish();
                break;
            case R.id.tv_address_main:
                // Opens the search screen with request code 1; its pick comes back through
                // onActivityResult.
                Intent intent3 = new Intent(AddressSetActivity.this, AddressEditSecondActivity.class);
                startActivityForResult(intent3, 1);
                break;
            case R.id.tv_nearby:
                // The active tab is drawn in colorHome and the others in colorblack; the
                // clear-history button is hidden outside the history tab.
                isSuggest = true;
                tv_nearby.setTextColor(getResources().getColor(R.color.colorHome));
                tv_history.setTextColor(getResources().getColor(R.color.colorblack));
                tv_collect.setTextColor(getResources().getColor(R.color.colorblack));
                tv_clear_his.setVisibility(View.GONE);
                // Searches for the text now shown, so the list matches the current address rather
                // than an earlier keyword.
                mSuggestionSearch.requestSuggestion((new SuggestionSearchOption()).keyword(tv_address_main.getText().toString()).city(Constants.CITY));

                break;
            case R.id.tv_clear_his:
                clearAddress();
                break;
            case R.id.tv_collect:
                // isSuggest goes false before the request, so a suggestion result arriving later
                // cannot overwrite the favourites rows.
                isSuggest = false;
                tv_nearby.setTextColor(getResources().getColor(R.color.colorblack));
                tv_history.setTextColor(getResources().getColor(R.color.colorblack));
                tv_collect.setTextColor(getResources().getColor(R.color.colorHome));
                tv_clear_his.setVisibility(View.GONE);
                getCollectAddress();
                break;
            case R.id.tv_history:
                isSuggest = false;
                tv_nearby.setTextColor(getResources().getColor(R.color.colorblack));
                tv_history.setTextColor(getResources().getColor(R.color.colorHome));
                tv_collect.setTextColor(getResources().getColor(R.color.colorblack));
                // Only the history tab shows the clear button, whose handler empties history on
                // the server and then reloads it.
                tv_clear_his.setVisibility(View.VISIBLE);
                getHistAddress();
                break;
            default:
                break;
        }
    }

    /**
     * Holds a reference to one of the three activity lists, not a copy; the loaders change that
     * list in place and then call notifyDataSetChanged.
     */
    class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.MyViewHolder> {
        private List<AddrMap> suggestionInfoList;

        public void setData(List<AddrMap> suggestionInfoList1) {
            suggestionInfoList = suggestionInfoList1;
        }

        @Override
        public ResultAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ResultAdapter.MyViewHolder holder = new ResultAdapter.MyViewHolder(LayoutInflater.from(AddressSetActivity.this)
                    .inflate(R.layout.item_map_search, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(ResultAdapter.MyViewHolder holder, final int position) {
            holder.tv_city.setText(suggestionInfoList.get(position).city);
            holder.tv_district.setText(suggestionInfoList.get(position).district);
            holder.tv_key.setText(suggestionInfoList.get(position).key);
            // isCollect picks the star icon. Rows from the favourites request are always true; the
            // others start false and turn true after a successful save.
            if (suggestionInfoList.get(position).isCollect) {
                holder.iv_save.setImageResource(R.mipmap.icon_save_yes);
            } else {
                holder.iv_save.setImageResource(R.mipmap.icon_save_no);
            }

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // suggestionMain now points at the list's own entry, not a copy. A later
                    // lookup or search pick replaces it with a new entry and leaves this one as is.
                    suggestionMain = suggestionInfoList.get(position);
                    et_address_second.setVisibility(View.VISIBLE);

                    // Cleared just before setText, so the watcher skips the one search this text
                    // change would start and then sets the flag back.
                    autoFlag = false;
                    // Shows district plus key, the same pair the confirm button returns ahead of
                    // the detail text.
                    tv_address_main.setText(suggestionMain.district + suggestionMain.key);
                    LatLng latLng = new LatLng(Double.parseDouble(suggestionMain.lat), Double.parseDouble(suggestionMain.lng));
                    initPopNoSearch(latLng);
                }
            });

            holder.iv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty va_id means the row did not come from the favourites request, so
                    // the star saves it. Favourites rows carry a va_id and ask before deleting.
                    if (Helpers.isEmpty(suggestionInfoList.get(position).va_id))
                        saveAddress(suggestionInfoList.get(position), holder.iv_save);
                    else
                        confirmAlert("提示", "确定要取消收藏吗？", "取消", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // On success the favourites list is reloaded, which also points
                                // the adapter at it.
                                cacelCollect(suggestionInfoList.get(position).va_id);
                                dialogInterface.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                }
            });

        }

        @Override
        public int getItemCount() {
            // A null list shows zero rows.
            return suggestionInfoList != null ? suggestionInfoList.size() : 0;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            View root;
            TextView tv_city;
            TextView tv_district;
            TextView tv_key;
            ImageView iv_save;

            public MyViewHolder(View view) {
                super(view);
                root = view.findViewById(R.id.root);
                tv_city = (TextView) view.findViewById(R.id.tv_city);
                tv_district = (TextView) view.findViewById(R.id.tv_district);
                tv_key = (TextView) view.findViewById(R.id.tv_key);
                iv_save = (ImageView) view.findViewById(R.id.iv_save);
            }
        }
    }

    /**
     * Serves both as a list row and as the chosen point. key defaults to "", so district + key
     * never adds the text "null" for key. lat and lng stay strings and are parsed when the map
     * moves. va_id is set only for rows from the favourites request.
     */
    class AddrMap {
        public String city;
        public String district;
        public String key = "";
        public String lat;
        public String lng;
        public String va_id;
        public boolean isCollect = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // MapView needs its own lifecycle calls forwarded. The location client is stopped and the
        // search objects are released here as well.
        mLocationClient.stop();
        mMapView.onDestroy();
        mSearch.destroy();
        mSuggestionSearch.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * Saves the row as a favourite on the server, using the cached user's token; with no cached
     * user nothing is sent and nothing is shown. va_adr carries city plus district and
     * va_adr_details carries key, both URL-encoded as UTF-8. The favourites loader reads these two
     * fields back into district and key.
     */
    private void saveAddress(final AddrMap addrMap, final ImageView iv_save) {
        final UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            final AddressEditRequestModel userModel = new AddressEditRequestModel();
            userModel.token = oldUserBean.token;
            // va_id and va_type are sent as these fixed strings. getCollectAddress queries with
            // the same va_type "2", so saved rows show up in the favourites tab.
            userModel.va_id = "0";
            try {
                userModel.va_adr = URLEncoder.encode(addrMap.city + addrMap.district, "UTF-8");
                userModel.va_adr_details = URLEncoder.encode(addrMap.key, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            userModel.va_type = "2";
            userModel.va_lat = addrMap.lat;
            userModel.va_lng = addrMap.lng;

            final AddressEditRequest request = new AddressEditRequest(userModel);
            // The handler cancels this dialog first, whatever the outcome.
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    // Three failure paths lead to the same error alert with the request's status
                    // message: an invalid request, a non-zero code, and a response that cannot be
                    // read, such as one missing "code".
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                showSafeToast("收藏成功");
                                // On success the entry is marked collected, so a rebind keeps the
                                // icon. It keeps its empty va_id, so tapping again sends the same
                                // save again.
                                addrMap.isCollect = true;
                                iv_save.setImageResource(R.mipmap.icon_save_yes);
                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                        request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                    request.getErrorStatusMessage());
                        }
                    } else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(this);
        }
    }

    /**
     * Loads the user's address history into addrMapsHis. Unlike save, clear and delete, it shows
     * no progress dialog. With no cached user nothing is requested, and the adapter keeps showing
     * whatever list it had.
     */
    private void getHistAddress() {
        final UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            final CommonRequestModel userModel = new CommonRequestModel();
            userModel.token = oldUserBean.token;
            final AddressHistoryRequest request = new AddressHistoryRequest(userModel);
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                addrMapsHis.clear();
                                // optJSONArray returns null when "data" is missing or is not an
                                // array. The length call then throws and the catch shows the error
                                // alert; addrMapsHis is already cleared at that point.
                                JSONArray array = request.getResponseObject().optJSONArray("data");
                                for (int i = 0; i < array.length(); i++) {
                                    AddrMap addrMap = new AddrMap();
                                    addrMap.city = "";
                                    // Compared with favourites, the history fields are read
                                    // crosswise: vha_adr_details fills district and vha_adr fills
                                    // key. optString yields "" for a missing field.
                                    addrMap.district = array.getJSONObject(i).optString("vha_adr_details");
                                    // An empty main address shows a placeholder so that list rows
                                    // are never blank. An empty detail stays empty, as a picked row
                                    // hands district on as part of the address.
                                    addrMap.key = array.getJSONObject(i).optString("vha_adr");
                                    if (Helpers.isEmpty(addrMap.key))
                                        addrMap.key = "暂无";
                                    addrMap.lat = array.getJSONObject(i).optString("vha_lat");
                                    addrMap.lng = array.getJSONObject(i).optString("vha_lng");
                                    addrMapsHis.add(addrMap);
                                }

                                // Only a successful response switches the adapter to the history
                                // list.
                                resultAdapter.setData(addrMapsHis);
                                resultAdapter.notifyDataSetChanged();

                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                        request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                    request.getErrorStatusMessage());
                        }
                    } else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(this);
        }
    }

    /**
     * Loads favourites saved with va_type "2" into addrMapsCollect. Each row gets its server va_id
     * and isCollect true, so its star asks to cancel instead of saving again.
     */
    private void getCollectAddress() {
        final UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            final AddressQueryRequestModel userModel = new AddressQueryRequestModel();
            userModel.token = oldUserBean.token;
            userModel.va_type = "2";
            final AddressQueryRequest request = new AddressQueryRequest(userModel);
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                addrMapsCollect.clear();
                                JSONArray array = request.getResponseObject().optJSONArray("data");
                                for (int i = 0; i < array.length(); i++) {
                                    AddrMap addrMap = new AddrMap();
                                    addrMap.city = "";
                                    // va_adr already holds city plus district, as saveAddress sent
                                    // it, so city stays empty and the confirm button still returns
                                    // the full text through district.
                                    addrMap.district = array.getJSONObject(i).optString("va_adr");
                                    addrMap.key = array.getJSONObject(i).optString("va_adr_details");
                                    addrMap.lat = array.getJSONObject(i).optString("va_lat");
                                    addrMap.lng = array.getJSONObject(i).optString("va_lng");
                                    addrMap.va_id = array.getJSONObject(i).optString("va_id");
                                    addrMap.isCollect = true;
                                    addrMapsCollect.add(addrMap);
                                }

                                resultAdapter.setData(addrMapsCollect);
                                resultAdapter.notifyDataSetChanged();

                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                        request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                    request.getErrorStatusMessage());
                        }
                    } else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(this);
        }
    }

    /**
     * Asks the server to clear the history. On success it reloads the history through
     * getHistAddress, so the emptied list replaces the old rows.
     */
    private void clearAddress() {
        final UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            final CommonRequestModel userModel = new CommonRequestModel();
            userModel.token = oldUserBean.token;

            final AddressClearHisRequest request = new AddressClearHisRequest(userModel);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                showSafeToast("历史记录已清空");
                                getHistAddress();
                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                        request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                    request.getErrorStatusMessage());
                        }
                    } else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(this);
        }
    }

    /**
     * One-shot switch: it is false only between a list-row pick and the text change that pick
     * causes. The watcher on the nearby tab then skips one search and sets it back to true.
     */
    private boolean autoFlag = true;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1:
                if (intent != null) {
                    // The search screen's pick is a new choice: its "district" extra already
                    // holds the district and the place name, and key stays "".
                    suggestionMain = new AddrMap();
                    suggestionMain.lat = intent.getStringExtra("lat");
                    suggestionMain.lng = intent.getStringExtra("lng");
                    suggestionMain.city = intent.getStringExtra("city");
                    suggestionMain.district = intent.getStringExtra("district");
                    // The displayed text is city plus district, while the returned city and
                    // district stay separate. autoFlag is not cleared here, so this text also
                    // starts a nearby search when that tab is active.
                    tv_address_main.setText(intent.getStringExtra("city") + intent.getStringExtra("district"));
                    LatLng latLng = new LatLng(Double.parseDouble(suggestionMain.lat), Double.parseDouble(suggestionMain.lng));
                    initPopNoSearch(latLng);
                }
                break;
        }
    }

    /**
     * Deletes a saved favourite by its server id and reloads the favourites list on success. va_id
     * goes through Integer.parseInt, so only a decimal integer string is accepted; anything else
     * throws NumberFormatException before any request is built.
     */
    private void cacelCollect(String va_id) {
        final UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            final AddressDeleteRequestModel userModel = new AddressDeleteRequestModel();
            userModel.token = oldUserBean.token;
            userModel.va_id = Integer.parseInt(va_id);
            final AddressDeleteRequest request = new AddressDeleteRequest(userModel);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                showSafeToast("取消收藏成功");
                                getCollectAddress();
                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                        request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                    request.getErrorStatusMessage());
                        }
                    } else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(this);
        }
    }
}
