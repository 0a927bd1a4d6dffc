/*
 * A screen for entering a send-style errand order, built up in one shared PreOrderBean. The phone
 * fields, the address screens, the contact picker, the coupon screen, the time dialog and taps on
 * the goods list each write their part into preOrder. onActivityResult tells the returning screens
 * apart by request code 0 to 6. The pay button checks the phones and addresses, sends a step-1
 * pre-order request with the cached user token, and on success opens PaymentActivity with the
 * returned data. initView must run before initData, because initData and initTime use the list and
 * pickers it creates.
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
import android.view.WindowManager;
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
 * Implements the click listener itself, so every clickable view in the layout and the time dialog
 * is dispatched through the single onClick switch by view id.
 */
public class SendFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "SendFragment";
    private EditText et_start_phone;
    private EditText et_end_phone;
    private EditText et_remark;
    private EditText et_extra_money;
    private TextView tv_end_address;
    private TextView tv_end_address_used;
    private TextView tv_start_address;
    private TextView tv_start_address_used;
    private ImageView iv_start_phone_used;
    private ImageView iv_end_phone_used;
    private TextView tv_time;
    private TextView tv_price;
    private TextView tv_pay;
    private RecyclerView rv_goods;
    private ImageOptions options;
    private GoodsAdapter goodsAdapter;
    /**
     * Order being built. It is created once in initData and filled in step by step by clicks,
     * screen results and goods selection, then read by preOrderStep1 and preOrderStep2.
     */
    private PreOrderBean preOrder;
    private Dialog timeDialog;
    private NumberPicker np_date;
    private NumberPicker np_hour;
    private NumberPicker np_min;
    private TextView tv_time_ok;
    private TextView tv_time_cancel;
    private TextView tv_coupon;
    private TextView tv_cal_price;
    /**
     * Labels for the date picker, and also the prefix shown in tv_time. The picker index, 0 or 1,
     * is sent as date_type, so this array's order matters.
     */
    private String[] date = {"今天","明天"};
    /**
     * Starts empty so the adapter has a list before the first goods response. getGoods replaces
     * this reference with the parsed list.
     */
    private ArrayList<GoodsBean> goodsBeanList = new ArrayList<>();
    private boolean hasCalPrice = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the layout, then wires views before loading data, since initData needs rv_goods
        // and the time pickers.
        View view = inflater.inflate(R.layout.fragment_send, container, false);
        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {
        iv_start_phone_used = (ImageView) view.findViewById(R.id.iv_start_phone_used);
        iv_start_phone_used.setOnClickListener(this);
        iv_end_phone_used = (ImageView) view.findViewById(R.id.iv_end_phone_used);
        iv_end_phone_used.setOnClickListener(this);
        et_end_phone = (EditText) view.findViewById(R.id.et_end_phone);
        // The user object cached on disk gives a default receiver phone. If nothing is cached, the
        // field is left empty.
        UserBean userBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (userBean != null) {
            et_end_phone.setText(userBean.vi_mobile);
        }
        et_start_phone = (EditText) view.findViewById(R.id.et_start_phone);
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
        tv_end_address_used = (TextView) view.findViewById(R.id.tv_end_address_used);
        tv_end_address_used.setOnClickListener(this);
        tv_start_address_used = (TextView) view.findViewById(R.id.tv_start_address_used);
        tv_start_address_used.setOnClickListener(this);
        tv_price = (TextView) view.findViewById(R.id.tv_price);
        tv_cal_price = (TextView) view.findViewById(R.id.tv_cal_price);
        tv_cal_price.setOnClickListener(this);
        tv_pay = (TextView) view.findViewById(R.id.tv_pay);
        tv_pay.setOnClickListener(this);

        // The time dialog is built once here and reused. It is shown and dismissed from onClick,
        // and initTime resets its pickers.
        timeDialog = new Dialog(getActivity());
        timeDialog.setCanceledOnTouchOutside(false);
        Window window = timeDialog.getWindow();
        // The no-title feature must be requested before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the dialog layout draw its own background edges.
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        timeDialog.setContentView(R.layout.dialog_time_pick);
        // The size is set after the content, so the dialog fills the width and wraps its height.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
        np_date = (NumberPicker) timeDialog.findViewById(R.id.np_date);
        np_hour = (NumberPicker) timeDialog.findViewById(R.id.np_hour);
        np_min = (NumberPicker) timeDialog.findViewById(R.id.np_min);
        tv_time_ok = (TextView) timeDialog.findViewById(R.id.tv_time_ok);
        tv_time_ok.setOnClickListener(this);
        tv_time_cancel = (TextView) timeDialog.findViewById(R.id.tv_time_cancel);
        tv_time_cancel.setOnClickListener(this);

        rv_goods = (RecyclerView) view.findViewById(R.id.rv_goods);
        // One row laid out horizontally, so goods scroll sideways.
        rv_goods.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        rv_goods.setItemAnimator(new DefaultItemAnimator());

    }

    /**
     * Creates the order and the adapter, then fetches goods and resets the time pickers. getGoods
     * is asynchronous, so the list shows empty until its response arrives.
     */
    protected void initData() {
        preOrder = new PreOrderBean();
        goodsAdapter = new GoodsAdapter();
        goodsAdapter.setData(goodsBeanList);
        rv_goods.setAdapter(goodsAdapter);
        // Goods images are shown circular, stretched to fit, with memory caching. The adapter uses
        // these options for every bind.
        options = new ImageOptions.Builder()//
                .setIgnoreGif(false)//
                .setImageScaleType(ImageView.ScaleType.FIT_XY)//
                .setUseMemCache(true)//
                .setCircular(true)//
                .build();
        getGoods();
        initTime();
    }

    /**
     * Each screen that reports back gets its own request code: 0 or 1 for entering a start or end
     * address, 2 or 3 for choosing a saved one, 4 for a coupon, 5 or 6 for a start or end contact.
     * onActivityResult routes on these same numbers.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The end phone uses request code 6, which fills et_end_phone and preOrder.end_mobile
            // from the chosen contact.
            case R.id.iv_end_phone_used:
                Intent intent5 = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent5, 6);
                break;
            case R.id.iv_start_phone_used:
                Intent intent7 = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent7, 5);
                break;
            // Opens the coupon list with vc_type 2. The chosen coupon returns as request code 4.
            case R.id.tv_coupon:
                Intent intentC = new Intent(getActivity(),CouponMineActivity.class);
                intentC.putExtra("vc_type",2);
                startActivityForResult(intentC,4);
                break;
            case R.id.tv_pay:
                preOrderStep1();
                break;
            case R.id.tv_end_address:
                Intent intent3 = new Intent(getActivity(), AddressSetActivity.class);
                startActivityForResult(intent3, 1);
                break;
            case R.id.tv_end_address_used:
                Intent intentAdr = new Intent(getActivity(), AddressActivity.class);
                intentAdr.putExtra("choose_mode", true);
                startActivityForResult(intentAdr, 3);
                break;
            case R.id.tv_start_address:
                Intent intent4 = new Intent(getActivity(), AddressSetActivity.class);
                startActivityForResult(intent4, 0);
                break;
            case R.id.tv_start_address_used:
                Intent intentSt = new Intent(getActivity(), AddressActivity.class);
                intentSt.putExtra("choose_mode", true);
                startActivityForResult(intentSt, 2);
                break;
            // The check stops a second show call while the dialog is already visible.
            case R.id.tv_time:
                if(!timeDialog.isShowing()){
                    timeDialog.show();
                }
                break;
            // Saves the pickers into the order. Nothing is saved if the user cancels.
            case R.id.tv_time_ok:
                timeDialog.dismiss();
                preOrder.date_type = np_date.getValue();
                // Hour and minute are joined without zero padding. For example, hour 9 and minute
                // 5 give "9:5:00", and tv_time shows the date label followed by "9:5".
                preOrder.service_time = np_hour.getValue()+":"+np_min.getValue()+":00";
                tv_time.setText(date[np_date.getValue()]+" "+np_hour.getValue()+":"+np_min.getValue());
                break;
            case R.id.tv_time_cancel:
                timeDialog.dismiss();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each time the fragment becomes visible again, it reloads the goods and resets the pickers to
     * the current time, so an earlier time choice is no longer shown in the pickers.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            getGoods();
            initTime();
        }
    }

    /**
     * Can be called again. Each call rereads the clock, resets all three pickers, and replaces
     * both change listeners with new ones that capture the new hour and minute.
     */
    public void initTime(){
        //时间选择
        Calendar c = Calendar.getInstance();
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);
        np_date.setDisplayedValues(date);
        np_date.setMinValue(0);
        np_date.setMaxValue(date.length-1);
        np_date.setValue(0);
        // At 14:37, for example, the hour picker spans 14 to 23 at 14 and the minute picker spans
        // 37 to 59 at 37.
        np_hour.setMinValue(hour);
        np_hour.setMaxValue(23);
        np_hour.setValue(hour);
        np_min.setMinValue(minute);
        np_min.setMaxValue(59);
        np_min.setValue(minute);

        np_date.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                // Index 0 of date limits hours and minutes to the current time and later. Any
                // other index opens the full range from 0 and resets the hour and minute to 0.
                // Setting the hour does not call its listener, so the minutes are set here.
                if(numberPicker.getValue()==0){
                    np_hour.setMinValue(hour);
                    np_hour.setMaxValue(23);
                    np_hour.setValue(hour);
                    np_min.setMinValue(minute);
                    np_min.setValue(minute);
                }else{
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
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                // Minutes start at the current minute only while today's current hour is picked.
                // Any other hour allows 0 to 59 and resets the minute to 0.
                if(np_date.getValue()==0&&numberPicker.getValue()==hour){
                    np_min.setMinValue(minute);
                    np_min.setMaxValue(59);
                    np_min.setValue(minute);
                }else{
                    np_min.setMinValue(0);
                    np_min.setMaxValue(59);
                    np_min.setValue(0);
                }
            }
        });
    }

    /**
     * Loads the goods list only when a cached user exists. Otherwise nothing is requested and the
     * list stays as it is.
     */
    private void getGoods() {
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            GetGoodsRequestModel model = new GetGoodsRequestModel();
            // Asks for goods of type 2, authenticated by the cached token.
            model.gi_type = 2;
            model.token = oldUserBean.token;
            GetGoodsRequest request = new GetGoodsRequest(model);
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                Gson gson = new Gson();
                                // Any parse or JSON error here drops into the catch below, which
                                // shows the same error alert as a nonzero code.
                                goodsBeanList = gson.fromJson(request.getResponseObject().getJSONArray("data").toString(), new TypeToken<ArrayList<GoodsBean>>() {}.getType());
                                // The first item is selected by default: its id goes into the
                                // order and its focus image is shown. With an empty list,
                                // preOrder.gi_id keeps its earlier value.
                                if (goodsBeanList.size() > 0) {
                                    preOrder.gi_id = goodsBeanList.get(0).gi_id;
                                    goodsBeanList.get(0).cur_img = goodsBeanList.get(0).gi_imgFocus;
                                }
                                // Needed because goodsBeanList now points to a new list, while the
                                // adapter still holds the old one.
                                goodsAdapter.setData(goodsBeanList);
                                goodsAdapter.notifyDataSetChanged();
                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                                return;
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
     * Copies the text fields into preOrder, then checks them in this order: end phone, end
     * address, start phone, start address. The first failure shows a toast and stops. Addresses
     * come only from onActivityResult, never from typing.
     */
    private void preOrderStep1() {
        preOrder.end_mobile = et_end_phone.getText().toString();
        preOrder.start_mobile = et_start_phone.getText().toString();
        try {
            // The remark is sent URL-encoded as UTF-8. If encoding fails, order_remark keeps its
            // earlier value.
            preOrder.order_remark = URLEncoder.encode(et_remark.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        preOrder.express_money = et_extra_money.getText().toString();
        // Each phone must be exactly 11 characters. For example, a 10-digit entry is rejected.
        if (Helpers.isEmpty(preOrder.end_mobile) || preOrder.end_mobile.length() != 11) {
            showSafeToast("请检查收货电话");
            return;
        }
        if (Helpers.isEmpty(preOrder.end_adr)) {
            showSafeToast("收货地址不能为空");
            return;
        }
        if (Helpers.isEmpty(preOrder.start_mobile) || preOrder.start_mobile.length() != 11) {
            showSafeToast("请检查发货电话");
            return;
        }
        if (Helpers.isEmpty(preOrder.start_adr)) {
            showSafeToast("发货地址不能为空");
            return;
        }
        // Without a cached user, the method ends here with no request and no message.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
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
            // The progress dialog is shown before sending, and the handler cancels it first in
            // every outcome.
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                JSONObject jsonObject = request.getResponseObject()
                                        .getJSONObject("data");
                                // temp_key is kept on preOrder so preOrderStep2 can pass it on.
                                // The same data object is also parsed whole into PreOrderResult.
                                preOrder.temp_key = jsonObject.optString("temp_key");
                                Gson gson = new Gson();
                                PreOrderResult preOrderResult = gson.fromJson(jsonObject.toString(), PreOrderResult.class);
                                preOrderStep2(preOrderResult);
                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                                return;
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

    /**
     * Hands the order's contact, address and remark fields, plus the parsed result as a
     * Serializable extra, to the payment screen. The addresses and remark travel in their
     * URL-encoded form.
     */
    private void preOrderStep2(PreOrderResult preOrderResult) {
        Intent intent = new Intent(getActivity(), PaymentActivity.class);
        intent.putExtra("temp_key", preOrder.temp_key);
        intent.putExtra("start_man", preOrder.start_man);
        intent.putExtra("start_mobile", preOrder.start_mobile);
        intent.putExtra("start_adr", preOrder.start_adr);
        intent.putExtra("end_man", preOrder.end_man);
        intent.putExtra("end_mobile", preOrder.end_mobile);
        intent.putExtra("end_adr", preOrder.end_adr);
        intent.putExtra("order_remark", preOrder.order_remark);
        // The payment screen receives the fixed flag "Order".
        intent.putExtra("flag", "Order");
        Bundle bundle = new Bundle();
        bundle.putSerializable("preOrderResult", preOrderResult);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Each case ignores a null intent, so backing out of a screen leaves the order unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 0 is an entered start address. The order stores city plus district,
            // URL-encoded, along with the lat and lng extras, while the label shows the same text
            // unencoded.
            case 0:
                if(data != null){
                    try {
                        preOrder.start_adr = URLEncoder.encode(data.getStringExtra("city") + data.getStringExtra("district"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    preOrder.start_lat = data.getStringExtra("lat");
                    preOrder.start_lng = data.getStringExtra("lng");
                    tv_start_address.setText(data.getStringExtra("city") + data.getStringExtra("district"));
                    return;
                }
                break;
            // Code 1 does the same as code 0 for the end address and its coordinates.
            case 1:
                if (data != null) {
                    try {
                        preOrder.end_adr = URLEncoder.encode(data.getStringExtra("city") + data.getStringExtra("district"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    preOrder.end_lat = data.getStringExtra("lat");
                    preOrder.end_lng = data.getStringExtra("lng");
                    tv_end_address.setText(data.getStringExtra("city") + data.getStringExtra("district"));
                    return;
                }
                break;
            // Code 2 is a saved start address. Besides the address and coordinates, it overwrites
            // the start phone with the saved address's mobile.
            case 2:
                if (data != null) {
                    // data.getExtras() is assumed to hold an AddressBean under "address". Any cast
                    // or null problem here is not caught.
                    AddressBean addressBeanS = (AddressBean) data.getExtras().getSerializable("address");
                    try {
                        preOrder.start_adr =  URLEncoder.encode(addressBeanS.va_adr+addressBeanS.va_adr_details,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    preOrder.start_lat = addressBeanS.va_lat;
                    preOrder.start_lng = addressBeanS.va_lng;
                    tv_start_address.setText(addressBeanS.va_adr+addressBeanS.va_adr_details);
                    et_start_phone.setText(addressBeanS.va_mobile);
                }
                break;
            // Code 3 mirrors code 2 for the end address and the end phone.
            case 3:
                if (data != null) {
                    AddressBean addressBean = (AddressBean) data.getExtras().getSerializable("address");
                    try {
                        preOrder.end_adr =  URLEncoder.encode(addressBean.va_adr+addressBean.va_adr_details,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    preOrder.end_lat = addressBean.va_lat;
                    preOrder.end_lng = addressBean.va_lng;
                    tv_end_address.setText(addressBean.va_adr+addressBean.va_adr_details);
                    et_end_phone.setText(addressBean.va_mobile);
                }
                break;
            // Code 4 stores the chosen coupon id for the request and shows its amount in
            // tv_coupon.
            case 4:
                if(data!=null){
                    preOrder.vc_id = data.getStringExtra("vc_id");
                    tv_coupon.setText(data.getStringExtra("ct_money"));
                }
                break;
            // Code 5 writes the second element returned by getPhoneContacts into both the start
            // phone field and the order. Any failure is caught and only printed.
            case 5:
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        String [] contacts = getPhoneContacts(uri);
                        et_start_phone.setText(contacts[1]);
                        preOrder.start_mobile = contacts[1];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Code 6 mirrors code 5 for the end phone.
            case 6:
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        String [] contacts = getPhoneContacts(uri);
                        et_end_phone.setText(contacts[1]);
                        preOrder.end_mobile = contacts[1];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Dismisses the reused time dialog along with the fragment, so it is not left showing after
     * destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timeDialog.dismiss();
    }


    /**
     * Shows the goods as image and name cells and tracks which one is selected through each bean's
     * cur_img. A tap also writes the chosen id into the outer preOrder.
     */
    class GoodsAdapter extends RecyclerView.Adapter<GoodsAdapter.MyViewHolder> {

        private ArrayList<GoodsBean> data;

        /**
         * Stores the caller's list without copying it, so a later reassignment of goodsBeanList
         * needs another setData call.
         */
        public void setData(ArrayList<GoodsBean> data) {
            this.data = data;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_goods, parent, false));
            return holder;
        }

        /**
         * The image comes from cur_img when it is set, and from the plain gi_img when it is empty.
         * Selection therefore shows as a change of picture.
         */
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            holder.tv_goods.setText(data.get(position).gi_name);
            if (Helpers.isEmpty(data.get(position).cur_img)) {
                x.image().bind(holder.iv_goods, "http://www.shop.example" + data.get(position).gi_img, options);
            } else {
                x.image().bind(holder.iv_goods, "http://www.shop.example" + data.get(position).cur_img, options);
            }
            // The listener captures the position at bind time. notifyDataSetChanged rebinds every
            // row, so the captured positions are refreshed after each tap.
            holder.iv_goods.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preOrder.gi_id = data.get(position).gi_id;
                    // Tapping item 2 of 4, for example, gives index 2 its focus image and indexes
                    // 0, 1 and 3 their plain image.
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

        /**
         * Reads the list given to setData, which must run before the adapter is attached. initData
         * does this.
         */
        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Holds the name and image views found once per inflated cell.
         */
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
