/*
 * Lets the user pick an address from place suggestions limited to Constants.CITY and hand it back
 * to the calling screen, or star an entry to save it. On create, the location client takes one
 * fix, the geocoder turns it into an address, and that address is fed to the suggestion search.
 * Each edit of the text field sends a further suggestion request. Both routes end in the same
 * suggestion listener, which rebuilds addrMapsSuggest and refreshes the adapter that holds that
 * same list. Tapping a row returns city, district plus key, and coordinates with result code 2,
 * then finishes. Tapping its star sends a save request through saveAddress.
 */
package user.ermao.errand.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.AddressEditRequest;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.model.AddressEditRequestModel;
import user.ermao.errand.utils.Constants;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

public class AddressEditSecondActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_back;
    private TextView tv_title;
    private TextView tv_save;
    private RecyclerView rv_result_list;
    private EditText et_address_second;
    private ResultAdapter resultAdapter;
    /**
     * Created in initMap and released in onDestroy, along with mSearch and mSuggestionSearch.
     */
    public LocationClient mLocationClient = null;
    public GeoCoder mSearch = null;
    public SuggestionSearch mSuggestionSearch = null;
    /**
     * Shared by reference with resultAdapter, so it is refilled in place rather than replaced.
     */
    private List<AddrMap> addrMapsSuggest = new ArrayList<>();//地址集合

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_edit_second);
        // initView has to run before initData, because initData writes into tv_title and
        // rv_result_list, which initView looks up.
        initView();
        initMap();
        initData();
    }

    public void initMap() {
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // Coordinates come in the bd09ll type set on the option below. They are reverse
                // geocoded by mSearch, which initMap assigns right after starting the client.
                double mLat = bdLocation.getLatitude();
                double mLon = bdLocation.getLongitude();
                LatLng point = new LatLng(mLat, mLon);
                mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(point));
            }
        });//注册监听函数
        //设置定位参数
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//高精度定位模式
        option.setCoorType("bd09ll");//返回百度经纬度坐标
        // A span of 0 asks for one fix only: its reverse geocode and suggestion search fill the
        // list once, and later fixes do not replace the results for typed text.
        option.setScanSpan(0);//发起定位请求的间隔，单位ms
        option.setOpenGps(true);//使用gps
        option.setLocationNotify(true);//GPS有效时按照1S/1次频率输出GPS结果
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        // 5 * 60 * 1000 = 300000 ms, which is five minutes.
        option.setWifiCacheTimeOut(5 * 60 * 1000);//WiFi缓存有效期
        option.setEnableSimulateGps(false);
        option.setIsNeedAddress(true);//需要地址信息
        mLocationClient.setLocOption(option);
        mLocationClient.start();
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }

            // The reverse geocoded address becomes the suggestion keyword, so the first list shown
            // holds places matching the device's current address.
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                //获取反地理编码结果
                mSuggestionSearch.requestSuggestion(new SuggestionSearchOption()
                        .keyword(reverseGeoCodeResult.getAddress())
                        .city(Constants.CITY));
            }
        });
        mSuggestionSearch = SuggestionSearch.newInstance();
        // 设置建议查询结果监听者
        mSuggestionSearch.setOnGetSuggestionResultListener(new OnGetSuggestionResultListener() {
            @Override
            public void onGetSuggestionResult(SuggestionResult res) {
                // Cleared first so that each result replaces the last one. Results for the located
                // address and for typed text share this list, and whichever arrives last is what
                // is shown.
                addrMapsSuggest.clear();
                // A suggestion without pt (an area, not a place) is skipped. A null suggestion
                // list throws NullPointerException; it is caught, the list stays empty and the
                // adapter is still refreshed afterwards.
                try {
                    for (SuggestionResult.SuggestionInfo suggestionInfo : res.getAllSuggestions()) {
                        if (suggestionInfo.pt == null)
                            continue;
                        AddrMap addrMap = new AddrMap();
                        addrMap.city = suggestionInfo.city;
                        addrMap.district = suggestionInfo.district;
                        addrMap.key = suggestionInfo.key;
                        // Stored as text, so a latitude of 39.9 becomes "39.9".
                        addrMap.lat = String.valueOf(suggestionInfo.pt.latitude);
                        addrMap.lng = String.valueOf(suggestionInfo.pt.longitude);
                        addrMapsSuggest.add(addrMap);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Passes the same list the adapter already holds; notifyDataSetChanged then
                // rebinds every row.
                resultAdapter.setData(addrMapsSuggest);
                resultAdapter.notifyDataSetChanged();
            }
        });
    }


    public void initView() {
        //通用标题初始化
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_save.setOnClickListener(this);
        //自身标题初始化
        rv_result_list = (RecyclerView) findViewById(R.id.rv_result_list);
        et_address_second = (EditText) findViewById(R.id.et_address_second);
        et_address_second.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every change to the text, so each keystroke or deletion sends its
                // own request.
                mSuggestionSearch.requestSuggestion(new SuggestionSearchOption()
                        .keyword(s.toString())
                        .city(Constants.CITY));
            }
        });
        rv_result_list.setLayoutManager(new LinearLayoutManager(this));
        rv_result_list.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * The title extra replaces the layout's title only when it is non-empty; otherwise the layout
     * text stays.
     */
    public void initData() {
        //通用标题数据初始化
        String title = getIntent().getStringExtra("title");
        if (!Helpers.isEmpty(title)) {
            tv_title.setText(title);
        }
        //自身标题数据初始化
        resultAdapter = new ResultAdapter();
        // Hands over the still-empty shared list, so the first suggestion result only needs a
        // refresh.
        resultAdapter.setData(addrMapsSuggest);
        rv_result_list.setAdapter(resultAdapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //通用标题点击事件
            case R.id.iv_back:
                this.onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Stops the location client and destroys both search objects that initMap created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocationClient.stop();
        mSearch.destroy();
        mSuggestionSearch.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 收藏地址
     *
     * @param suggestionInfo
     */
    private void saveAddress(AddrMap suggestionInfo,ImageView imageView) {
        // The logged-in user comes from the cached file. Without it, nothing is sent and no
        // message is shown.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf",
                SDApplication.context);
        if (oldUserBean != null) {
            AddressEditRequestModel model = new AddressEditRequestModel();
            model.token = oldUserBean.token;
            model.va_id = "0";
            try {
                // City and district are joined before encoding, for example "A" + "B" gives "AB".
                // UTF-8 is a charset every Java platform must support.
                model.va_adr = URLEncoder.encode(suggestionInfo.city + suggestionInfo.district, "UTF-8");
                model.va_adr_details = URLEncoder.encode(suggestionInfo.key, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            model.va_type = "2";
            // The coordinate strings are sent as stored in AddrMap, without parsing.
            model.va_lat = suggestionInfo.lat;
            model.va_lng = suggestionInfo.lng;
            AddressEditRequest request = new AddressEditRequest(model);
            // Shown before the request starts; the handler dismisses it first, whatever the
            // outcome.
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    // An invalid request, a non-zero code and a parse failure all end in the same
                    // errorAlert. BaseActivity turns an expired-token message into a token refresh
                    // instead of a dialog.
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                showSafeToast("收藏成功");
                                // The entry keeps the saved state, so a rebind shows it again.
                                suggestionInfo.isCollect = true;
                                // Updates the clicked star directly, without notifying the
                                // adapter.
                                imageView.setImageResource(R.mipmap.icon_save_yes);
                            } else {
                                AddressEditSecondActivity.this.errorAlert(SDApplication.getAppContext()
                                                .getString(R.string.error_text),
                                        request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            AddressEditSecondActivity.this.errorAlert(SDApplication.getAppContext()
                                            .getString(R.string.error_text),
                                    request.getErrorStatusMessage());
                        }
                    } else {
                        AddressEditSecondActivity.this.errorAlert(SDApplication.getAppContext()
                                        .getString(R.string.error_text),
                                request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(this);
        }
    }

    /**
     * lat and lng are kept as the String.valueOf form of the suggestion point. They are passed
     * unchanged into intent extras and request fields. isCollect is set once the star saved it.
     */
    class AddrMap {
        public String city;
        public String district;
        public String key;
        public String lat;
        public String lng;
        public boolean isCollect = false;
    }


    /**
     * 搜索结果适配器
     */
    class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.MyViewHolder> {
        /**
         * Holds the caller's list itself, so changes made to addrMapsSuggest show up at the next
         * refresh.
         */
        private List<AddrMap> suggestionInfoList;

        public void setData(List<AddrMap> suggestionInfos) {
            suggestionInfoList = suggestionInfos;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(AddressEditSecondActivity.this)
                    .inflate(R.layout.item_map_search, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // position is captured as final, and both click listeners below read the list at that
            // index when tapped.
            holder.tv_city.setText(suggestionInfoList.get(position).city);
            holder.tv_district.setText(suggestionInfoList.get(position).district);
            holder.tv_key.setText(suggestionInfoList.get(position).key);
            // The star reflects isCollect, so saved entries keep the filled icon when rows are
            // rebound.
            holder.iv_save.setImageResource(suggestionInfoList.get(position).isCollect ? R.mipmap.icon_save_yes : R.mipmap.icon_save_no);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("city", suggestionInfoList.get(position).city);
                    // District and key are joined into one extra, for example district "X" and key
                    // "Y" give "XY".
                    intent.putExtra("district", suggestionInfoList.get(position).district + suggestionInfoList.get(position).key);
                    intent.putExtra("lat", suggestionInfoList.get(position).lat);
                    intent.putExtra("lng", suggestionInfoList.get(position).lng);
                    // Result code 2 is what the caller receives in onActivityResult together with
                    // these extras.
                    AddressEditSecondActivity.this.setResult(2, intent);
                    finish();
                }
            });
            holder.iv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveAddress(suggestionInfoList.get(position),holder.iv_save);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 until setData has been called with a list.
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


}
