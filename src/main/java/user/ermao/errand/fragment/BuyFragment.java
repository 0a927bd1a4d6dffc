/*
 * Collects a buy-errand order on one screen and hands it to payment. Views wired in initView and a
 * time-picker dialog fill one shared PreOrderBean. Confirming the picker sets the service date and
 * time, onActivityResult stores the addresses, coupon and contact phone returned by other screens,
 * and the goods grid sets the chosen goods id. getGoods loads the goods list into GoodsAdapter and
 * selects the first entry. Tapping pay runs preOrderStep1, which validates the phone and end
 * address and posts the order fields; on success preOrderStep2 opens PaymentActivity with the
 * returned temp key and a PreOrderResult.
 */
package user.ermao.errand.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.activity.AddressActivity;
import user.ermao.errand.activity.AddressSetActivity;
import user.ermao.errand.activity.CouponMineActivity;
import user.ermao.errand.activity.PaymentActivity;
import user.ermao.errand.bean.AddressBean;
import user.ermao.errand.bean.GoodsBean;
import user.ermao.errand.bean.PreOrderBean;
import user.ermao.errand.bean.PreOrderResult;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.GetGoodsRequest;
import user.ermao.errand.requests.PreOrderStep1Request;
import user.ermao.errand.requests.model.GetGoodsRequestModel;
import user.ermao.errand.requests.model.PreOrderStep1RequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

/**
 * Acts as the single click listener for every registered view, including the time dialog's
 * buttons, and dispatches by view id in onClick.
 */
public class BuyFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "BuyFragment";
    
    /**
     * Labels shown by the date picker; the picked index, 0 for the first label and 1 for the
     * second, is what gets stored as date_type.
     */
    private String[] date = new String[]{"今天", "明天"};
    
    private TextView tv_address_used, tv_coupon, tv_time, tv_end_address, tv_start_address, tv_price, tv_cal_price, tv_pay;
    private TextView tv_time_ok, tv_time_cancel;
    private EditText et_end_phone, et_remark,et_extra_money;
    private ImageView iv_end_phone_used;
    private NumberPicker np_date,np_hour, np_min;
    /**
     * Built once in initView and reused; its pickers and buttons are looked up from the dialog,
     * not from the fragment layout.
     */
    private Dialog timeDialog;
    private RecyclerView rv_goods;
    private GoodsAdapter goodsAdapter;
    
    /**
     * Holds every order field gathered from the pickers, returned screens and goods grid until
     * preOrderStep1 copies some of them into the request model; a fresh instance is made in
     * initData.
     */
    private PreOrderBean preOrder;
    /**
     * Starts empty so the adapter reports zero items until getGoods replaces this reference with
     * the parsed list.
     */
    private ArrayList<GoodsBean> goodsBeanList = new ArrayList<>();
    /**
     * Shared by every goods image bind in GoodsAdapter: circular, scaled to fill the view,
     * memory-cached.
     */
    private ImageOptions options;
    
    private boolean hasCalPrice = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_buy, container, false);
        
        // initView must run first, since initData attaches the adapter to rv_goods and initTime
        // configures pickers that initView looks up.
        initView(view);
        initData();
        
        return view;
    }
    
    private void initView(View view) {
        iv_end_phone_used = (ImageView) view.findViewById(R.id.iv_end_phone_used);
        iv_end_phone_used.setOnClickListener(this);
        
        et_end_phone = (EditText) view.findViewById(R.id.et_end_phone);
        // Prefills the receiver phone from the cached user profile; when no cache exists the field
        // stays empty.
        UserBean userBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (userBean != null) {
            et_end_phone.setText(userBean.vi_mobile);
        }
        et_remark = (EditText) view.findViewById(R.id.et_remark);
        et_extra_money = (EditText) view.findViewById(R.id.et_extra_money);
        
        tv_end_address = (TextView) view.findViewById(R.id.tv_end_address);
        tv_end_address.setOnClickListener(this);
        tv_start_address = (TextView) view.findViewById(R.id.tv_start_address);
        tv_start_address.setOnClickListener(this);
        
        tv_time = (TextView) view.findViewById(R.id.tv_time);
        tv_time.setOnClickListener(this);
        tv_coupon = (TextView) view.findViewById(R.id.tv_coupon);
        tv_coupon.setOnClickListener(this);
        tv_address_used = (TextView) view.findViewById(R.id.tv_address_used);
        tv_address_used.setOnClickListener(this);
        
        tv_price = (TextView) view.findViewById(R.id.tv_price);
        tv_cal_price = (TextView) view.findViewById(R.id.tv_cal_price);
        tv_cal_price.setOnClickListener(this);
        
        tv_pay = (TextView) view.findViewById(R.id.tv_pay);
        tv_pay.setOnClickListener(this);
        
        timeDialog = new Dialog(getActivity());
        timeDialog.setCanceledOnTouchOutside(false);
        
        Window window = timeDialog.getWindow();
        // requestFeature has to be called before setContentView, so the window is set up in this
        // order; the fully transparent background lets the dialog layout draw its own frame.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        timeDialog.setContentView(R.layout.dialog_time_pick);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        np_date = (NumberPicker) timeDialog.findViewById(R.id.np_date);
        np_hour = (NumberPicker) timeDialog.findViewById(R.id.np_hour);
        np_min = (NumberPicker) timeDialog.findViewById(R.id.np_min);
        tv_time_ok = (TextView) timeDialog.findViewById(R.id.tv_time_ok);
        tv_time_ok.setOnClickListener(this);
        tv_time_cancel = (TextView) timeDialog.findViewById(R.id.tv_time_cancel);
        tv_time_cancel.setOnClickListener(this);
        
        rv_goods = (RecyclerView) view.findViewById(R.id.rv_goods);
        // A single-row horizontal staggered grid, so the goods scroll sideways in one line.
        rv_goods.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        
        rv_goods.setItemAnimator(new DefaultItemAnimator());
    }
    
    protected void initData() {
        // Created on each view creation, so order fields do not carry over into a newly created
        // view.
        preOrder = new PreOrderBean();
        goodsAdapter = new GoodsAdapter();
        goodsAdapter.setData(goodsBeanList);
        rv_goods.setAdapter(goodsAdapter);
        options = new ImageOptions.Builder()
                .setIgnoreGif(false)
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setUseMemCache(true)
                .setCircular(true)
                .build();
        
        // Both are also rerun from onHiddenChanged when the fragment is shown again.
        getGoods();
        initTime();
    }
    
    /**
     * Keeps the pickers from offering a time earlier than now for the first date label. With the
     * clock at 14:35, hours run 14 to 23 and minutes 35 to 59, both starting at the current
     * values. Hour and minute are captured once here and stay at those values until initTime runs
     * again.
     */
    public void initTime() {
        final Calendar c = Calendar.getInstance();
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);
        // The labels are set before the range, and the range 0 to length minus 1 matches the two
        // labels exactly.
        np_date.setDisplayedValues(date);
        np_date.setMinValue(0);
        np_date.setMaxValue(date.length - 1);
        np_date.setValue(0);
        np_hour.setMinValue(hour);
        np_hour.setMaxValue(23);
        np_hour.setValue(hour);
        np_min.setMinValue(minute);
        np_min.setMaxValue(59);
        np_min.setValue(minute);
        
        np_date.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Returning to index 0 restores the current-hour and current-minute floors; any
                // other date index allows every hour and minute from 0. Setting the hour here
                // does not call the hour listener, so the minutes are set here too.
                if (numberPicker.getValue() == 0) {
                    np_hour.setMinValue(hour);
                    np_hour.setMaxValue(23);
                    np_hour.setValue(hour);
                    np_min.setMinValue(minute);
                    np_min.setValue(minute);
                } else {
                    np_hour.setMinValue(0);
                    np_hour.setMaxValue(23);
                    np_hour.setValue(0);
                    np_min.setMinValue(0);
                    np_min.setValue(0);
                }
            }
        });
        
        np_hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // The minute floor applies only for index 0 of date, when the chosen hour equals
                // the hour captured in initTime.
                if (np_date.getValue() == 0 && numberPicker.getValue() == hour) {
                    // Example at 14:35 on date index 0: moving the hour to 15 opens minutes 0 to
                    // 59 and sets 0; moving back to 14 restores 35 to 59 at 35.
                    np_min.setMinValue(minute);
                    np_min.setMaxValue(59);
                    np_min.setValue(minute);
                } else {
                    np_min.setMinValue(0);
                    np_min.setMaxValue(59);
                    np_min.setValue(0);
                }
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        // The request codes given to startActivityForResult here are the keys onActivityResult
        // matches: 0 start address, 1 end address, 3 saved address, 4 coupon, 6 contact pick.
        switch (v.getId()) {
            case R.id.iv_end_phone_used:
                // Opens the system contact picker; the picked contact's URI comes back under
                // request code 6.
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 6);
                break;
            case R.id.tv_pay:
                preOrderStep1();
                break;
            case R.id.tv_time:
                // The guard keeps a second tap from showing the already visible dialog again.
                if (!timeDialog.isShowing())
                    timeDialog.show();
                break;
            case R.id.tv_time_ok:
                timeDialog.dismiss();
                
                // Only confirming copies the picker values into the order; cancelling leaves any
                // earlier choice in place.
                preOrder.date_type = np_date.getValue();
                // Hour and minute are not zero-padded, so 9 and 5 give service_time 9:5:00 and the
                // label text 9:5.
                preOrder.service_time = np_hour.getValue() + ":" + np_min.getValue() + ":00";
                
                tv_time.setText(date[np_date.getValue()] + " " + np_hour.getValue() + ":" + np_min.getValue());
                break;
            case R.id.tv_time_cancel:
                timeDialog.dismiss();
                break;
            case R.id.tv_coupon:
                Intent intentC = new Intent(getActivity(), CouponMineActivity.class);
                intentC.putExtra("vc_type", 1);
                // The chosen coupon comes back under code 4 with vc_id and ct_money extras.
                startActivityForResult(intentC, 4);
                break;
            case R.id.tv_address_used:
                Intent intentAdr = new Intent(getActivity(), AddressActivity.class);
                intentAdr.putExtra("choose_mode", true);
                // The result is read under code 3 as a serialized AddressBean in the address
                // extra.
                startActivityForResult(intentAdr, 3);
                break;
            case R.id.tv_start_address:
                // Both address buttons open the same AddressSetActivity; only the request code, 0
                // for start and 1 for end, decides which order fields the result fills.
                Intent intent4 = new Intent(getActivity(), AddressSetActivity.class);
                startActivityForResult(intent4, 0);
                break;
            case R.id.tv_end_address:
                Intent intent3 = new Intent(getActivity(), AddressSetActivity.class);
                startActivityForResult(intent3, 1);
                break;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On being shown again the goods are reloaded, which reselects the first entry, and the
        // pickers are reset to the current clock; the other order fields are kept.
        if (!hidden) {
            getGoods();
            initTime();
        }
    }
    
    /**
     * Loads the goods list for gi_type 1 with the cached user's token; without a cached user no
     * request is made. On code 0 the parsed list replaces goodsBeanList and its first entry
     * becomes the selected one, both as preOrder.gi_id and by showing its focus image. Any other
     * code, an invalid request or a parse exception shows the same error alert.
     */
    private void getGoods() {
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            GetGoodsRequestModel model = new GetGoodsRequestModel();
            model.gi_type = 1;
            model.token = oldUserBean.token;
            
            GetGoodsRequest request = new GetGoodsRequest(model);
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                // Gson needs the TypeToken to keep the ArrayList<GoodsBean>
                                // element type, which erasure would otherwise drop.
                                goodsBeanList = new Gson().fromJson(request.getResponseObject().getJSONArray("data").toString(), new TypeToken<ArrayList<GoodsBean>>() {
                                }.getType());
                                if(goodsBeanList.size()>0){
                                    preOrder.gi_id = goodsBeanList.get(0).gi_id;
                                    goodsBeanList.get(0).cur_img = goodsBeanList.get(0).gi_imgFocus;
                                }
                                // setData must be given the new list, because the adapter keeps
                                // its own reference to whichever list it received last.
                                goodsAdapter.setData(goodsBeanList);
                                goodsAdapter.notifyDataSetChanged();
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
            request.executeRequest(getActivity());
        }
    }
    
    /**
     * Checks run in order: the phone must be non-empty and exactly 11 characters, then the end
     * address must be set; each failure shows a toast and sends nothing. A missing cached user
     * also sends nothing, without a message. The remark is stored URL-encoded in UTF-8, so a space
     * becomes a plus sign.
     */
    private void preOrderStep1() {
        // These reads happen before validation, so preOrder keeps the typed values even when the
        // checks fail.
        preOrder.end_mobile = et_end_phone.getText().toString();
        try {
            preOrder.order_remark = URLEncoder.encode(et_remark.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        preOrder.express_money = et_extra_money.getText().toString();
        
        if (!Helpers.isEmpty(preOrder.end_mobile) && preOrder.end_mobile.length() == 11) {
            // end_adr is empty until the end-address screen or a saved address has returned a
            // result.
            if (Helpers.isEmpty(preOrder.end_adr)) {
                showSafeToast("收货地址不能为空");
            } else {
                UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
                if (oldUserBean != null) {
                    // Only these fields go to the server; names, phones, addresses and the remark
                    // are held back for the payment screen.
                    PreOrderStep1RequestModel model = new PreOrderStep1RequestModel();
                    model.token = oldUserBean.token;
                    model.gi_id = preOrder.gi_id;
                    model.express_money = preOrder.express_money;
                    model.date_type = preOrder.date_type;
                    model.service_time = preOrder.service_time;
                    model.start_lat = preOrder.start_lat;
                    model.start_lng = preOrder.start_lng;
                    model.end_lat = preOrder.end_lat;
                    model.end_lng = preOrder.end_lng;
                    model.queue_hour = preOrder.queue_hour;
                    model.queue_minute = preOrder.queue_minute;
                    model.vc_id = preOrder.vc_id;
                    PreOrderStep1Request request = new PreOrderStep1Request(model);
                    showProgressDialog();
                    request.setRequestHandler(new BaseRequest.RequestHandler() {
                        @Override
                        public void requestFinished(BaseRequest request) {
                            // The progress dialog is closed first in the handler, so every
                            // outcome, success or error, hides it.
                            cancelProgressDialog();
                            if (Helpers.isRequestValid(request)) {
                                try {
                                    int code = request.getResponseObject().getInt("code");
                                    if (code == 0) {
                                        JSONObject jsonObject = request.getResponseObject().getJSONObject("data");
                                        // optString does not throw when the key is absent; the
                                        // value is kept on preOrder for preOrderStep2.
                                        preOrder.temp_key = jsonObject.optString("temp_key");
                                        // The same data object is also mapped whole into
                                        // PreOrderResult and passed on.
                                        PreOrderResult preOrderResult = new Gson().fromJson(jsonObject.toString(), PreOrderResult.class);
                                        preOrderStep2(preOrderResult);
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
                    request.executeRequest(SDApplication.context);
                }
            }
        } else {
            showSafeToast("请检查收货电话");
        }
    }
    
    private void preOrderStep2(PreOrderResult preOrderResult) {
        // Forwards the order as extras; the remark and both addresses go in the URL-encoded form
        // stored on preOrder, and PreOrderResult travels as a Serializable in the bundle.
        Intent intent = new Intent(getActivity(), PaymentActivity.class);
        intent.putExtra("temp_key", preOrder.temp_key);
        intent.putExtra("start_man", preOrder.start_man);
        intent.putExtra("start_mobile", preOrder.start_mobile);
        intent.putExtra("start_adr", preOrder.start_adr);
        intent.putExtra("end_man", preOrder.end_man);
        intent.putExtra("end_mobile", preOrder.end_mobile);
        intent.putExtra("end_adr", preOrder.end_adr);
        intent.putExtra("order_remark", preOrder.order_remark);
        intent.putExtra("flag", "Order");
        Bundle bundle = new Bundle();
        bundle.putSerializable("preOrderResult", preOrderResult);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch checks only that data is non-null; resultCode is not read, so any returned
        // intent carrying data updates the order.
        switch (requestCode) {
            case 0:
                if (data != null) {
                    try {
                        // The stored address is city plus district, URL-encoded in UTF-8, while
                        // the text view shows it unencoded.
                        preOrder.start_adr = URLEncoder.encode(data.getStringExtra("city") + data.getStringExtra("district"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    preOrder.start_lat = data.getStringExtra("lat");
                    preOrder.start_lng = data.getStringExtra("lng");
                    tv_start_address.setText(data.getStringExtra("city") + data.getStringExtra("district"));
                }
                break;
            case 1:
                if (data != null) {
                    try {
                        // Codes 1 and 3 write the same end fields, so whichever result arrives
                        // last wins; code 3 also overwrites the receiver phone.
                        preOrder.end_adr = URLEncoder.encode(data.getStringExtra("city") + data.getStringExtra("district"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    preOrder.end_lat = data.getStringExtra("lat");
                    preOrder.end_lng = data.getStringExtra("lng");
                    tv_end_address.setText(data.getStringExtra("city") + data.getStringExtra("district"));
                }
                break;
            case 3:
                if (data != null) {
                    AddressBean addressBean = (AddressBean) data.getExtras().getSerializable("address");
                    try {
                        preOrder.end_adr = URLEncoder.encode(addressBean.va_adr + addressBean.va_adr_details, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    preOrder.end_lat = addressBean.va_lat;
                    preOrder.end_lng = addressBean.va_lng;
                    tv_end_address.setText(addressBean.va_adr + addressBean.va_adr_details);
                    et_end_phone.setText(addressBean.va_mobile);
                }
                break;
            case 4:
                if (data != null) {
                    // vc_id goes into the pre-order request; ct_money is only displayed.
                    preOrder.vc_id = data.getStringExtra("vc_id");
                    tv_coupon.setText(data.getStringExtra("ct_money"));
                }
                break;
            case 6:
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        String[] contacts = getPhoneContacts(uri);
                        // Index 1 of the returned array is used as the phone number; an exception
                        // from the lookup is caught and printed, leaving the field and end_mobile
                        // unchanged.
                        et_end_phone.setText(contacts[1]);
                        preOrder.end_mobile = contacts[1];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog here keeps its window from outliving the host activity.
        timeDialog.dismiss();
    }
    
    /**
     * Shows goods names and images from the list given to setData; the reference is stored as
     * given, so getGoods calls setData and notifies after replacing the list.
     */
    class GoodsAdapter extends RecyclerView.Adapter<GoodsAdapter.MyViewHolder> {
        private ArrayList<GoodsBean> data;
        
        public void setData(ArrayList<GoodsBean> data) {
            this.data = data;
        }
        
        @Override
        public GoodsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_goods, parent, false));
            return holder;
        }
        
        @Override
        public void onBindViewHolder(GoodsAdapter.MyViewHolder holder, final int position) {
            holder.tv_goods.setText(data.get(position).gi_name);
            // cur_img stays empty until getGoods or a tap sets it; empty falls back to the plain
            // image, otherwise the focus or plain image held in cur_img is shown. Both branches
            // prefix the same host to a relative path.
            if(Helpers.isEmpty(data.get(position).cur_img)){
                x.image().bind(holder.iv_goods, "http://www.errand-shop.example" + data.get(position).gi_img, options);
            }else{
                x.image().bind(holder.iv_goods, "http://www.errand-shop.example" + data.get(position).cur_img, options);
            }
            holder.iv_goods.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap sets this item's gi_id on the order, gives it the focus image and
                    // resets every other item to its plain image, then rebinds so only one item
                    // looks selected.
                    preOrder.gi_id = data.get(position).gi_id;
                    
                    for (int i = 0; i < data.size(); i++) {
                        if (position == i) {
                            data.get(i).cur_img = data.get(i).gi_imgFocus;
                        } else {
                            data.get(i).cur_img = data.get(i).gi_img;
                        }
                        goodsAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        
        @Override
        public int getItemCount() {
            // data is set to the starting empty list in initData before the adapter is attached,
            // so the count starts at zero.
            return data.size();
        }
        
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tv_goods;
            ImageView iv_goods;
            
            public MyViewHolder(View view) {
                super(view);
                tv_goods = (TextView) view.findViewById(R.id.tv_goods);
                iv_goods = (ImageView) view.findViewById(R.id.iv_goods);
            }
        }
    }
}
