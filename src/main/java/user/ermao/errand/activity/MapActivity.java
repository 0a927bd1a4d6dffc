/*
 * Lets the user pick an address on a Baidu map and hands it back to the calling activity. A single
 * location fix, and the end of each pan, go through initPop, which recenters the map, shows a
 * popup at its center and reverse-geocodes the point into the search box. Text changes in that box
 * start city-limited suggestion searches, and their results fill a RecyclerView. Three tabs point
 * the same adapter at the suggestion, history or collected list; history and collected entries are
 * loaded from the server with the cached user token. Tapping a row stores it, and the confirm
 * button returns its city, its combined address text and its coordinates.
 */
package user.ermao.errand.activity;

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
import user.ermao.errand.requests.AddressEditRequest;
import user.ermao.errand.requests.AddressHistoryRequest;
import user.ermao.errand.requests.AddressQueryRequest;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.model.AddressEditRequestModel;
import user.ermao.errand.requests.model.AddressQueryRequestModel;
import user.ermao.errand.requests.model.CommonRequestModel;
import user.ermao.errand.utils.Constants;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

public class MapActivity extends BaseActivity implements View.OnClickListener {

    // 定位相关
    public LocationClient mLocationClient = null;
    /**
     * Reverse geocoder: its result is written into the search box, and in nearby mode that text
     * becomes the keyword of the next suggestion search.
     */
    public GeoCoder mSearch = null;
    /**
     * Fuzzy search limited to Constants.CITY; its results replace the contents of addrMapsSuggest.
     */
    public SuggestionSearch mSuggestionSearch = null;

    private BaiduMap mBaiduMap;
    private MapView mMapView;

    private RecyclerView rv_result_list;
    private ResultAdapter resultAdapter;
    /**
     * Inflated once in initView and reused: each initPop call shows this same window at the center
     * of the map view, which sits over the newly centered point.
     */
    private PopupWindow popupWindow;

    private EditText et_search_key, et_address_second;//搜索框
    /**
     * Made visible when a row is tapped, so that et_address_second can be filled in; that text is
     * appended to the address returned on confirm.
     */
    private View view_second;
    private TextView tv_addr_ok;

    private TextView tv_nearby, tv_history, tv_collect, tv_clear_his;//附近 历史 收藏

    /**
     * Backing lists, one per tab. The adapter holds a reference to one of them at a time, so each
     * list is cleared and refilled in place rather than replaced.
     */
    private List<AddrMap> addrMapsSuggest = new ArrayList<>();
    private List<AddrMap> addrMapsHis = new ArrayList<>();
    private List<AddrMap> addrMapsCollect = new ArrayList<>();

    /**
     * isSuggest is true only on the nearby tab and gates the text watcher. Setting autoFlag to
     * false skips exactly one suggestion request, after which the watcher sets it back to true.
     */
    private boolean isSuggest = true, autoFlag = true;//是否附近  是否搜索

    /**
     * Set by tapping a result row and read by the confirm button. It stays null until a row has
     * been tapped, and until then the confirm button does nothing.
     */
    private AddrMap suggestionMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // initView must run first: initMap uses mBaiduMap, mMapView and popupWindow, and those are
        // assigned only there.
        initView();
        initMap();

        initData();
    }

    public void initMap() {

        // 获取地图项目位置
        mLocationClient = new LocationClient(getApplicationContext());
        // With a scan span of 0 this fires once: the fix recenters the map, reverse-geocodes,
        // shows the popup and zooms to 18. Later pans and picks are not undone by further fixes.
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                //获取经纬度
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                LatLng latLng = new LatLng(lat, lng);

                // The first fix goes through the same path as a pan: reverse geocode, recenter,
                // popup.
                initPop(latLng);
                //缩放比例
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18));
            }
        });
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式,Battery_Saving(低功耗),Device_Sensors(仅仅用设备),Hight_Accuracy(高精度)
        option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标
        option.setScanSpan(0);//可选，默认0，即仅一次定位，如果>=1000，设置发起定位请求的间隔,wifi
        option.setOpenGps(true);//可选，默认false，设置是否使用gps
        option.setLocationNotify(true);//可选，默认false，设置是否当gps有效时按照1S/1次频率输出GPS结果
        option.setIgnoreKillProcess(false);//可选，默认true，定位SDK内部是一个service，并放到了独立进程。设置是否在stop的时候杀死这个进程，默认杀死
        option.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
        option.setWifiCacheTimeOut(5 * 60 * 1000);//可选，默认5分钟，设置wifi缓存时间，单位milliseconds
        option.setEnableSimulateGps(false);//可选，默认false，设置是否需要过滤gps仿真结果，默认需要
        option.setIsNeedAddress(true);//可选，默认false，设置定位是否解析地址，默认获取
        mLocationClient.setLocOption(option);
        mLocationClient.start();

        //地图状态监听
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
                // Each pan or zoom that ends sends the new map center through initPop, so the
                // search box always follows the point under the popup.
                initPop(mapStatus.target);
            }
        });

        // 搜索
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                // Setting the text fires the search box's TextWatcher, so in nearby mode this
                // address also starts a suggestion search, and the list refills with places near
                // the picked point.
                et_search_key.setText(reverseGeoCodeResult.getAddress());
            }
        });

        // 模糊搜索
        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(new OnGetSuggestionResultListener() {
            @Override
            public void onGetSuggestionResult(SuggestionResult suggestionResult) {
                // The list is emptied before parsing, so a failed or empty response leaves no rows
                // from the previous search.
                addrMapsSuggest.clear();
                // An entry without a point (an area, not a place) is skipped. If the suggestion
                // list is null, the NullPointerException is caught and the adapter is still
                // refreshed.
                try {
                    for (SuggestionResult.SuggestionInfo info : suggestionResult.getAllSuggestions()) {
                        if (info.pt == null)
                            continue;
                        AddrMap addrMap = new AddrMap();
                        addrMap.city = info.city;
                        addrMap.district = info.district;
                        addrMap.key = info.key;
                        addrMap.lat = String.valueOf(info.pt.latitude);
                        addrMap.lng = String.valueOf(info.pt.longitude);
                        addrMapsSuggest.add(addrMap);
                    }
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
                resultAdapter.setData(addrMapsSuggest);
                resultAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Starts an asynchronous reverse geocode, whose answer lands in onGetReverseGeoCodeResult.
     * Meanwhile it recenters the map on the point and shows the popup at the view's center, with
     * no offset.
     */
    public void initPop(LatLng latLng) {

        //反地理编码，根据经纬度获取具体地址
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));

        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(latLng));
        popupWindow.showAtLocation(mMapView, Gravity.CENTER, 0, 0);
    }

    public void initView() {

        view_second = findViewById(R.id.view_second);
        et_address_second = (EditText) findViewById(R.id.et_address_second);
        tv_addr_ok = (TextView) findViewById(R.id.tv_addr_ok);
        tv_addr_ok.setOnClickListener(this);

        //要弹出的自定义布局
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_map_pop, null);
        popupWindow = new PopupWindow();
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();

        rv_result_list = (RecyclerView) findViewById(R.id.rv_result_list);
        et_search_key = (EditText) findViewById(R.id.et_search_key);
        // Only afterTextChanged does work. It fires both on typing and on setText from code, which
        // is why autoFlag exists.
        et_search_key.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: a row tap sets autoFlag to false, then calls setText. This callback
                // sees false, restores true and sends no request, so the picked list stays in
                // place; the next keystroke searches again.
                if (isSuggest) {
                    if (autoFlag)
                        mSuggestionSearch.requestSuggestion((new SuggestionSearchOption())
                                .keyword(s.toString()).city(Constants.CITY));
                    else
                        autoFlag = true;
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

    public void initData() {
        resultAdapter = new ResultAdapter();
        resultAdapter.setData(addrMapsSuggest);
        rv_result_list.setAdapter(resultAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The nearby tab re-runs the suggestion search with the current box text, because the
            // adapter may still show another tab's list.
            case R.id.tv_nearby:
                isSuggest = true;
                tv_nearby.setTextColor(getResources().getColor(R.color.colorHome));
                tv_history.setTextColor(getResources().getColor(R.color.colorblack));
                tv_collect.setTextColor(getResources().getColor(R.color.colorblack));
                tv_clear_his.setVisibility(View.GONE);
                mSuggestionSearch.requestSuggestion((new SuggestionSearchOption())
                        .keyword(et_search_key.getText().toString()).city(Constants.CITY));
                break;
            // History and collected rows come from the server, and isSuggest is false for them, so
            // typing no longer replaces the list.
            case R.id.tv_history:
                isSuggest = false;
                tv_nearby.setTextColor(getResources().getColor(R.color.colorblack));
                tv_history.setTextColor(getResources().getColor(R.color.colorHome));
                tv_collect.setTextColor(getResources().getColor(R.color.colorblack));
                // The clear-history button is shown only on this tab; the other two tabs hide it.
                tv_clear_his.setVisibility(View.VISIBLE);

                getHistAddress();
                break;
            case R.id.tv_collect:
                isSuggest = false;
                tv_nearby.setTextColor(getResources().getColor(R.color.colorblack));
                tv_history.setTextColor(getResources().getColor(R.color.colorblack));
                tv_collect.setTextColor(getResources().getColor(R.color.colorHome));
                tv_clear_his.setVisibility(View.GONE);

                getCollectAddress();
                break;
            case R.id.tv_clear_his:
                clearAddress();
                break;
            case R.id.tv_addr_ok:
                // Nothing happens until a row has been tapped.
                if (suggestionMain == null)
                    break;
                Intent intent = new Intent();
                intent.putExtra("city", suggestionMain.city);
                // District, key and the extra field are joined with no separator: district "D",
                // key "K" and extra text "R" give "DKR". For history and collected rows the city
                // extra is "", because the loaders set city to that.
                intent.putExtra("district", suggestionMain.district + suggestionMain.key + et_address_second.getText().toString());
                intent.putExtra("lat", suggestionMain.lat);
                intent.putExtra("lng", suggestionMain.lng);
                // The caller reads result code 2 together with the four string extras; the
                // coordinates go back as the decimal strings stored in AddrMap.
                setResult(2, intent);
                finish();
                break;
        }
    }

    /**
     * One adapter serves all three tabs. It keeps a reference to whichever list was passed to
     * setData, not a copy.
     */
    class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.MyViewHolder> {

        private List<AddrMap> suggestionInfoList;

        /**
         * Only swaps the reference; the caller must call notifyDataSetChanged, as every caller
         * here does.
         */
        public void setData(List<AddrMap> suggestionInfos) {
            this.suggestionInfoList = suggestionInfos;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(MapActivity.this).
                    inflate(R.layout.item_map_search, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            holder.tv_city.setText(suggestionInfoList.get(position).city);
            holder.tv_district.setText(suggestionInfoList.get(position).district);
            holder.tv_key.setText(suggestionInfoList.get(position).key);
            // The star icon follows isCollect, which only saveAddress sets. Entries built from
            // search or server data start as not collected.
            holder.iv_save.setImageResource(suggestionInfoList.get(position).isCollect ? R.mipmap.icon_save_yes : R.mipmap.icon_save_no);

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured when the row is bound; the listeners are set again on
                    // every bind, so a recycled holder points at its current row.
                    suggestionMain = suggestionInfoList.get(position);
                    view_second.setVisibility(View.VISIBLE);
                    // Cleared before setText, so the text written by the tap does not start a new
                    // search that would replace the list being picked from.
                    autoFlag = false;
                    et_search_key.setText(suggestionMain.district + suggestionMain.key);
                }
            });

            holder.iv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's icon is passed in so that a successful save can switch that
                    // row's star right away.
                    saveAddress(suggestionInfoList.get(position), holder.iv_save);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows, so the RecyclerView can render before any data is set.
            return suggestionInfoList != null ? suggestionInfoList.size() : 0;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            View root;
            TextView tv_city, tv_district, tv_key;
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location is stopped and each search object is released here; the map view must get
        // this call as well.
        mLocationClient.stop();
        mMapView.onDestroy();
        mSearch.destroy();
        mSuggestionSearch.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView is tied to the activity lifecycle by forwarding onResume, onPause and
        // onDestroy.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * 保存地址
     */
    private void saveAddress(AddrMap info, final ImageView imageView) {
        // Without a cached user there is no token, and the method returns with no request and no
        // message.
        UserBean userBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (userBean == null)
            return;

        AddressEditRequestModel model = new AddressEditRequestModel();
        model.token = userBean.token;
        model.va_id = "0";
        try {
            // Both address parts are URL-encoded as UTF-8, which every Java platform must support,
            // so the catch branch is not reached in practice.
            model.va_adr = URLEncoder.encode(info.city + info.district, "UTF-8");
            model.va_adr_details = URLEncoder.encode(info.key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Type "2" is the same value that getCollectAddress queries, so an address saved here
        // shows up in the collected tab.
        model.va_type = "2";
        model.va_lat = info.lat;
        model.va_lng = info.lng;

        AddressEditRequest request = new AddressEditRequest(model);
        // The dialog opened here is cancelled first thing in the handler, so it closes on every
        // outcome.
        showProgressDialog();
        request.setRequestHandler(new BaseRequest.RequestHandler() {
            @Override
            public void requestFinished(BaseRequest request) {
                cancelProgressDialog();
                // A failed request, a nonzero code and a parse error all end in the same error
                // alert with the request's status message.
                if (Helpers.isRequestValid(request)) {
                    try {
                        int code = request.getResponseObject().getInt("code");
                        if (code == 0) {
                            showSafeToast("收藏成功");
                            // The entry keeps the saved state, so a rebind shows it again.
                            info.isCollect = true;
                            imageView.setImageResource(R.mipmap.icon_save_yes);
                        } else
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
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

    /**
     * 获取历史地址
     */
    private void getHistAddress() {
        // Unlike save and clear, this load shows no progress dialog; the list simply refreshes
        // when the response arrives.
        UserBean userBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (userBean == null)
            return;

        CommonRequestModel model = new CommonRequestModel();
        model.token = userBean.token;
        AddressHistoryRequest request = new AddressHistoryRequest(model);
        request.setRequestHandler(new BaseRequest.RequestHandler() {
            @Override
            public void requestFinished(BaseRequest request) {
                if (Helpers.isRequestValid(request)) {
                    try {
                        int code = request.getResponseObject().getInt("code");
                        if (code == 0) {
                            addrMapsHis.clear();
                            // optJSONArray returns null when "data" is missing. The loop then
                            // throws, the catch below shows the error alert, and the list stays
                            // cleared.
                            JSONArray jsonArray = request.getResponseObject().optJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                AddrMap addrMap = new AddrMap();
                                // The history response supplies no city, so rows from it return an
                                // empty city on confirm.
                                addrMap.city = "";
                                addrMap.district = jsonArray.getJSONObject(i).optString("vha_adr_details");
                                addrMap.key = jsonArray.getJSONObject(i).optString("vha_adr");
                                addrMap.lat = jsonArray.getJSONObject(i).optString("vha_lat");
                                addrMap.lng = jsonArray.getJSONObject(i).optString("vha_lng");
                                addrMapsHis.add(addrMap);
                            }
                            // The adapter is switched to the history list only after a successful
                            // parse; on any failure it keeps showing the previous tab's rows.
                            resultAdapter.setData(addrMapsHis);
                            resultAdapter.notifyDataSetChanged();
                        } else
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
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

    /**
     * 获取收藏地址
     */
    private void getCollectAddress() {
        // Same token lookup as the other requests; with no cached user the tab turns highlighted,
        // but its list is not reloaded.
        UserBean userBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (userBean == null)
            return;

        AddressQueryRequestModel model = new AddressQueryRequestModel();
        model.token = userBean.token;
        // Restricts the query to the type that saveAddress writes.
        model.va_type = "2";

        AddressQueryRequest request = new AddressQueryRequest(model);
        request.setRequestHandler(new BaseRequest.RequestHandler() {
            @Override
            public void requestFinished(BaseRequest request) {
                if (Helpers.isRequestValid(request)) {
                    try {
                        int code = request.getResponseObject().getInt("code");
                        if (code == 0) {
                            addrMapsCollect.clear();
                            JSONArray jsonArray = request.getResponseObject().optJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                AddrMap addrMap = new AddrMap();
                                addrMap.city = "";
                                addrMap.district = jsonArray.getJSONObject(i).optString("va_adr");
                                addrMap.key = jsonArray.getJSONObject(i).optString("va_adr_details");
                                addrMap.lat = jsonArray.getJSONObject(i).optString("va_lat");
                                addrMap.lng = jsonArray.getJSONObject(i).optString("va_lng");
                                addrMapsCollect.add(addrMap);
                            }
                            // As with history, the adapter switches to this list only after every
                            // entry has parsed.
                            resultAdapter.setData(addrMapsCollect);
                            resultAdapter.notifyDataSetChanged();
                        } else
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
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

    private void clearAddress() {
        // Clears the server-side history and then reloads it, instead of emptying addrMapsHis
        // locally.
        UserBean userBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (userBean == null)
            return;

        CommonRequestModel model = new CommonRequestModel();
        model.token = userBean.token;
        AddressClearHisRequest request = new AddressClearHisRequest(model);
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
                            // The reload replaces the shown list with whatever the server now
                            // returns, normally an empty one.
                            getHistAddress();
                        } else
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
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

    /**
     * One row of any of the three lists, and the value returned on confirm. lat and lng are
     * decimal strings. isCollect is set once the star saved it.
     */
    class AddrMap {
        public String city;
        public String district;
        public String key;
        public String lat;
        public String lng;
        public boolean isCollect = false;
    }
}
