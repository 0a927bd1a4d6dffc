/*
 * Builds a queueing-errand pre-order and hands it to the payment screen. The user picks a goods
 * item from a horizontal list, a destination address, a service day and time, a queue duration, a
 * coupon and a contact phone. Click handlers, the two picker dialogs, activity results and the
 * adapter's item clicks all write into the shared preOrder bean. Tapping pay validates that bean,
 * sends the step-1 request, and on success opens the payment activity with the collected fields.
 * onCreateView must run initView before initData, because initData and initTime use the
 * RecyclerView and pickers that initView creates.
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
 * Screen state lives in preOrder, which is created once in initData and filled piecemeal until
 * submission, so values chosen earlier persist across later edits.
 */
public class LineFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = LineFragment.class.getSimpleName();
    private TextView tv_end_address;
    private TextView tv_time;
    private TextView tv_coupon;
    private TextView tv_end_address_used;
    private TextView tv_price;
    private TextView tv_cal_price;
    private TextView tv_pay;
    private TextView tv_line_time;
    private Dialog timeDialog;
    private Dialog lineTimeDialog;
    private ImageView iv_end_phone_used;
    private EditText et_end_phone;
    private EditText et_remark;
    private EditText et_extra_money;
    private NumberPicker np_date;
    private NumberPicker np_hour;
    private NumberPicker np_min;
    private NumberPicker np_line_hour;
    private NumberPicker np_line_min;
    /**
     * Labels for the queue-duration hour picker. The picker index equals the hour count, and the
     * OK handler strips the 小时 suffix so that only the number is sent.
     */
    private String[] hourLine = {"0小时","1小时", "2小时", "3小时", "4小时", "5小时", "6小时", "7小时", "8小时", "9小时",  "10小时"};
    /**
     * Queue-duration minute choices: index 0 is 0 minutes and index 1 is 30 minutes. The OK
     * handler strips the 分钟 suffix in the same way.
     */
    private String[] minLine = {"0分钟", "30分钟"};
    /**
     * Day labels for np_date. The selected index, 0 for today or 1 for tomorrow, is stored
     * directly as preOrder.date_type.
     */
    private String[] date = {"今天", "明天"};
    private TextView tv_time_cancel;
    private TextView tv_time_ok;
    private TextView tv_line_time_ok;
    private TextView tv_line_time_cancel;
    /**
     * The adapter holds a reference to whichever list it was last given. getGoods replaces
     * goodsBeanList with a new list and passes it in again.
     */
    private GoodsAdapter goodsAdapter;
    private RecyclerView rv_goods;
    private ArrayList<GoodsBean> goodsBeanList = new ArrayList<>();
    /**
     * Image options shared by every goods thumbnail the adapter binds. They are built in initData,
     * before any item can be bound.
     */
    private ImageOptions options;
    private PreOrderBean preOrder;
    private boolean hasCalPrice = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and wires views before loading data, since initData touches rv_goods
        // and the time pickers.
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_line, container, false);
        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {
        // Finds every view, registers this fragment as the click listener, and builds both picker
        // dialogs once. Later clicks only show or dismiss them.
        iv_end_phone_used = (ImageView) view.findViewById(R.id.iv_end_phone_used);
        iv_end_phone_used.setOnClickListener(this);
        tv_line_time = (TextView) view.findViewById(R.id.tv_line_time);
        tv_line_time.setOnClickListener(this);
        et_end_phone = (EditText) view.findViewById(R.id.et_end_phone);
        // If a cached user exists, its mobile number prefills the contact phone. Otherwise the
        // field starts empty.
        UserBean userBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (userBean != null) {
            et_end_phone.setText(userBean.vi_mobile);
        }
        et_remark = (EditText) view.findViewById(R.id.et_remark);
        et_extra_money = (EditText) view.findViewById(R.id.et_extra_money);
        tv_end_address = (TextView) view.findViewById(R.id.tv_end_address);
        tv_end_address.setOnClickListener(this);
        tv_time = (TextView) view.findViewById(R.id.tv_time);
        tv_time.setOnClickListener(this);
        tv_coupon = (TextView) view.findViewById(R.id.tv_coupon);
        tv_coupon.setOnClickListener(this);
        tv_end_address_used = (TextView) view.findViewById(R.id.tv_end_address_used);
        tv_end_address_used.setOnClickListener(this);
        tv_price = (TextView) view.findViewById(R.id.tv_price);
        tv_cal_price = (TextView) view.findViewById(R.id.tv_cal_price);
        tv_cal_price.setOnClickListener(this);
        tv_pay = (TextView) view.findViewById(R.id.tv_pay);
        tv_pay.setOnClickListener(this);
        // The service-time dialog is built once here. Its picker ranges are filled later by
        // initTime, which depends on the current clock.
        timeDialog = new Dialog(getActivity());
        timeDialog.setCanceledOnTouchOutside(false);
        Window window = timeDialog.getWindow();
        // Android only accepts requestFeature before content is added, so this call has to stay
        // ahead of setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent window background lets the dialog layout draw its own shape with no
        // default frame behind it.
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        timeDialog.setContentView(R.layout.dialog_time_pick);
        // setLayout runs after setContentView, so the dialog spans the full screen width and wraps
        // its height.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        np_date = (NumberPicker) timeDialog.findViewById(R.id.np_date);
        np_hour = (NumberPicker) timeDialog.findViewById(R.id.np_hour);
        np_min = (NumberPicker) timeDialog.findViewById(R.id.np_min);
        tv_time_ok = (TextView) timeDialog.findViewById(R.id.tv_time_ok);
        tv_time_ok.setOnClickListener(this);
        tv_time_cancel = (TextView) timeDialog.findViewById(R.id.tv_time_cancel);
        tv_time_cancel.setOnClickListener(this);

        // The queue-duration dialog gets the same window setup. Its ranges are fixed, so they are
        // set here once.
        lineTimeDialog = new Dialog(getActivity());
        lineTimeDialog.setCanceledOnTouchOutside(false);
        Window lineWindow = lineTimeDialog.getWindow();
        lineWindow.requestFeature(Window.FEATURE_NO_TITLE);
        lineWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        lineTimeDialog.setContentView(R.layout.dialog_line_pick);
        lineWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        np_line_hour = (NumberPicker) lineTimeDialog.findViewById(R.id.np_line_hour);
        np_line_min = (NumberPicker) lineTimeDialog.findViewById(R.id.np_line_min);
        // Displayed values are set before min and max. The max of length minus 1 keeps each index
        // inside its label array, giving 0 to 10 for hours and 0 to 1 for minutes.
        np_line_hour.setDisplayedValues(hourLine);
        np_line_min.setDisplayedValues(minLine);
        np_line_hour.setMinValue(0);
        np_line_hour.setMaxValue(hourLine.length - 1);
        np_line_hour.setValue(0);
        np_line_min.setMinValue(0);
        np_line_min.setMaxValue(minLine.length - 1);
        np_line_min.setValue(0);
        tv_line_time_ok = (TextView) lineTimeDialog.findViewById(R.id.tv_line_time_ok);
        tv_line_time_ok.setOnClickListener(this);
        tv_line_time_cancel = (TextView) lineTimeDialog.findViewById(R.id.tv_line_time_cancel);
        tv_line_time_cancel.setOnClickListener(this);

        rv_goods = (RecyclerView) view.findViewById(R.id.rv_goods);
        //初始化RecyclerView
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        rv_goods.setLayoutManager(layoutManager);
        rv_goods.setItemAnimator(new DefaultItemAnimator());
    }

    protected void initData() {
        // A fresh bean starts with no address, queue time or coupon, so preOrderStep1 rejects
        // submission until those are chosen.
        preOrder = new PreOrderBean();
        goodsAdapter = new GoodsAdapter();
        // The adapter starts on the empty list, and getGoods swaps in the server list when its
        // response arrives.
        goodsAdapter.setData(goodsBeanList);
        rv_goods.setAdapter(goodsAdapter);
        options = new ImageOptions.Builder()
                .setIgnoreGif(false)//是否忽略gif格式的图片
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setUseMemCache(true)//是否使用内存缓存
                .setCircular(true)//是否使用圆形
                .build();
        // The goods request is asynchronous, while initTime fills the pickers immediately from the
        // current clock.
        getGoods();
        initTime();
    }

    @Override
    public void onClick(View v) {
        // Each case starts another activity with its own request code (6, 4, 1, 3).
        // onActivityResult uses those codes to decide which preOrder fields to fill.
        switch (v.getId()) {
            case R.id.iv_end_phone_used:
                // Opens the system contact picker. The returned contact is resolved under request
                // code 6.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 6);
                break;
            case R.id.tv_coupon:
                Intent intentC = new Intent(getActivity(), CouponMineActivity.class);
                // vc_type 4 is passed to the coupon list, the same type number getGoods sends as
                // gi_type.
                intentC.putExtra("vc_type", 4);
                startActivityForResult(intentC, 4);
                break;
            case R.id.tv_end_address:
                Intent intent3 = new Intent(getActivity(), AddressSetActivity.class);
                startActivityForResult(intent3, 1);
                break;
            case R.id.tv_end_address_used:
                Intent intentAdr = new Intent(getActivity(), AddressActivity.class);
                // choose_mode asks the address list to return a selected address, which arrives as
                // a serializable AddressBean under code 3.
                intentAdr.putExtra("choose_mode",true);
                startActivityForResult(intentAdr, 3);
                break;
            case R.id.tv_time:
                // The isShowing check prevents a second show call while the dialog is already up.
                if (!timeDialog.isShowing()) {
                    timeDialog.show();
                }
                break;
            case R.id.tv_time_cancel:
                timeDialog.dismiss();
                break;
            case R.id.tv_time_ok:
                timeDialog.dismiss();
                preOrder.date_type = np_date.getValue();
                // Hour and minute are not zero-padded, so picking 9 and 5 gives service_time
                // "9:5:00" and the label "9:5".
                preOrder.service_time = np_hour.getValue() + ":" + np_min.getValue() + ":00";
                tv_time.setText(date[np_date.getValue()] + " " +np_hour.getValue() + ":" + np_min.getValue());
                break;
            case R.id.tv_line_time:
                if (!lineTimeDialog.isShowing()) {
                    lineTimeDialog.show();
                }
                break;
            case R.id.tv_line_time_cancel:
                lineTimeDialog.dismiss();
                break;
            case R.id.tv_line_time_ok:
                lineTimeDialog.dismiss();
                // Only on OK are the queue fields written. With hour index 3 and minute index 1,
                // queue_hour becomes "3", queue_minute becomes "30" and the label reads 3小时30分钟.
                // Cancel leaves any earlier values in place.
                preOrder.queue_hour = hourLine[np_line_hour.getValue()].replaceAll("小时", "");
                preOrder.queue_minute = minLine[np_line_min.getValue()].replaceAll("分钟", "");
                tv_line_time.setText(hourLine[np_line_hour.getValue()] + minLine[np_line_min.getValue()]);
                break;
            case R.id.tv_pay:
                // Validation and the network call both happen inside preOrderStep1; this case only
                // triggers it.
                preOrderStep1();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the hidden state (as returned by isHidden() of
     * this fragment has changed.  Fragments start out not hidden;
     * this will be called whenever the fragment changes state from
     * that.
     *
     * @param hidden True if the fragment is now hidden, false if it is not
     *               visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment becomes visible again, goods are reloaded and the time pickers are
        // rebuilt from the current clock. This also discards any earlier picker position.
        if (!hidden) {
            getGoods();
            initTime();
        }
    }

    public void initTime() {
        // The current hour and minute are captured once per call. Both listeners close over these
        // finals, so the lower bounds reflect the moment initTime last ran.
        Calendar c = Calendar.getInstance();
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);
        np_date.setDisplayedValues(date);
        np_date.setMinValue(0);
        np_date.setMaxValue(date.length - 1);
        np_date.setValue(0);
        // The hour range begins at the current hour. At 14:40, hours run from 14 to 23 and minutes
        // from 40 to 59, so a time earlier today can't be picked.
        np_hour.setMinValue(hour);
        np_hour.setMaxValue(23);
        np_hour.setValue(hour);
        np_min.setMinValue(minute);
        np_min.setMaxValue(59);
        np_min.setValue(minute);
        // Each call replaces the previous listeners, so the captured hour and minute always come
        // from the latest call.
        np_date.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            /**
             * Called upon a change of the value.
             *
             * @param numberPicker The NumberPicker associated with this listener.
             * @param oldVal       The previous value.
             * @param newVal       The new value.
             */
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Today keeps hours and minutes from the captured ones; tomorrow (index 1) opens
                // the full range from 0. Setting the hour here does not call its listener.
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
            /**
             * Called upon a change of the value.
             *
             * @param numberPicker The NumberPicker associated with this listener.
             * @param oldVal       The previous value.
             * @param newVal       The new value.
             */
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Only today's captured hour limits minutes to start at the captured minute; any
                // other hour allows 0 to 59. At 14:40, picking 14 today allows 40 to 59 and picking
                // 15 allows 0 to 59.
                if (np_date.getValue() == 0 && numberPicker.getValue() == hour) {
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

    private void getGoods() {
        // Without a cached user there is no token, so no request is sent and the list keeps its
        // current contents.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            GetGoodsRequestModel model = new GetGoodsRequestModel();
            // gi_type 4 selects the goods category requested for this screen. The value matches
            // the vc_type sent to the coupon list.
            model.gi_type = 4;
            model.token = oldUserBean.token;
            GetGoodsRequest request = new GetGoodsRequest(model);
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    // Every failure path shows the same alert: an invalid request, a non-zero
                    // code, or a parse exception.
                    if(Helpers.isRequestValid(request)){
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (0 == code) {
                                // The data array is parsed into a new list that replaces
                                // goodsBeanList. Earlier selections stored in cur_img are lost.
                                goodsBeanList = new Gson().fromJson(request.getResponseObject().getJSONArray("data").toString(),
                                        new TypeToken<ArrayList<GoodsBean>>(){}.getType());
                                // The first item becomes the default choice. Its id goes into
                                // preOrder and it shows its focus image, so a submission without
                                // any tap still carries a gi_id. An empty list leaves gi_id
                                // unchanged.
                                if(goodsBeanList.size()>0){
                                    preOrder.gi_id = goodsBeanList.get(0).gi_id;
                                    goodsBeanList.get(0).cur_img = goodsBeanList.get(0).gi_imgFocus;
                                }
                                // The adapter is pointed at the new list before the refresh,
                                // because it keeps its own reference and would otherwise still
                                // show the old list.
                                goodsAdapter.setData(goodsBeanList);
                                goodsAdapter.notifyDataSetChanged();
                            }else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                        }
                    }else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(getActivity());
        }
    }

    private void preOrderStep1(){
        // The form's current text is copied into preOrder at submit time, so edits made after
        // choosing a contact or an address are honoured.
        preOrder.end_mobile = et_end_phone.getText().toString();
        try {
            // The remark is URL-encoded as UTF-8 before storage. If encoding fails, order_remark
            // keeps its earlier value.
            preOrder.order_remark = URLEncoder.encode(et_remark.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        preOrder.express_money = et_extra_money.getText().toString();
        // Checks run in a fixed order and stop at the first failure. The phone must be exactly 11
        // characters, the address is set only by results 1 or 3, and queue_minute is set only by
        // the queue dialog's OK.
        if (Helpers.isEmpty(preOrder.end_mobile) || preOrder.end_mobile.length()!= 11) {
            showSafeToast("请检查联系电话");
        }else if(Helpers.isEmpty(preOrder.end_adr)){
            showSafeToast("排队地址不能为空");
        }else if(Helpers.isEmpty(preOrder.queue_minute)){
            showSafeToast("排队时长不能为空");
        } else {
            // Without a cached user, the request is silently skipped after validation passes.
            UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
            if (oldUserBean != null) {
                // The request model copies location, time, queue, goods and coupon fields. Contact
                // names, phone, address text and remark are not sent here and go to the payment
                // screen instead.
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
                // The progress dialog is shown before sending, and it is cancelled first thing in
                // the handler so every outcome clears it.
                showProgressDialog();
                request.setRequestHandler(new BaseRequest.RequestHandler() {
                    @Override
                    public void requestFinished(BaseRequest request) {
                        cancelProgressDialog();
                        if(Helpers.isRequestValid(request)){
                            try {
                                int code = request.getResponseObject().getInt("code");
                                if (0 == code) {
                                    JSONObject jsonObject = request.getResponseObject().getJSONObject("data");
                                    // temp_key is saved into preOrder before the result is parsed,
                                    // because preOrderStep2 reads it from preOrder rather than
                                    // from the parsed object.
                                    preOrder.temp_key = jsonObject.optString("temp_key");
                                    PreOrderResult preOrderResult = new Gson().fromJson(jsonObject.toString(), PreOrderResult.class);
                                    preOrderStep2(preOrderResult);
                                }else {
                                    errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                                }
                            } catch (Exception e) {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                            }
                        }else {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                        }
                    }
                });
                request.executeRequest(SDApplication.context);
            }
        }


    }

    /**
     * Passes the collected fields as extras, along with the parsed server result as a serializable
     * extra. end_adr and order_remark are still URL-encoded at this point.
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
        intent.putExtra("flag", "Order");
        Bundle bundle = new Bundle();
        bundle.putSerializable("preOrderResult",preOrderResult);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, not resultCode. Any non-null data is applied.
        switch (requestCode) {
            case 1:
                if (data != null) {
                    try {
                        // The address picker's city plus district is stored URL-encoded in end_adr
                        // and shown unencoded in the label, along with its coordinates.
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
                    // A saved address fills the address, coordinates and contact phone. The phone
                    // field is overwritten, but preOrder.end_mobile is refreshed from that field
                    // only when pay is tapped.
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
                    // The coupon id goes into preOrder and the coupon's money value becomes the
                    // button text.
                    preOrder.vc_id = data.getStringExtra("vc_id");
                    tv_coupon.setText(data.getStringExtra("ct_money"));
                }
                break;
            case 6:
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        // The second element returned by getPhoneContacts is used as the phone
                        // number. Any exception in the lookup is caught and printed, leaving the
                        // field unchanged.
                        String[] contacts = getPhoneContacts(uri);
                        et_end_phone.setText(contacts[1]);
                        preOrder.end_mobile = contacts[1];
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both dialogs were created against the activity, so they are dismissed when the fragment
        // is destroyed.
        timeDialog.dismiss();
        lineTimeDialog.dismiss();
    }

    /**
     * Shows each goods item's name and image. Tapping an image makes that item the chosen goods
     * and switches it to its focus image.
     */
    class GoodsAdapter extends RecyclerView.Adapter<GoodsAdapter.MyViewHolder> {
        private ArrayList<GoodsBean> data;

        public void setData(ArrayList<GoodsBean> data) {
            this.data = data;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(
                    getActivity()).inflate(R.layout.item_goods, parent,
                    false));
            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            holder.tv_goods.setText(data.get(position).gi_name);
            // cur_img marks the selected item. While it is empty, the plain gi_img is shown, and
            // either path is appended to the fixed host prefix.
            if (Helpers.isEmpty(data.get(position).cur_img)) {
                x.image().bind(holder.iv_goods, "http://www.sample.example" + data.get(position).gi_img, options);
            } else {
                x.image().bind(holder.iv_goods, "http://www.sample.example" + data.get(position).cur_img, options);
            }
            // The listener captures the position passed to this bind, and it is replaced on every
            // rebind.
            holder.iv_goods.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped item's id becomes the order's goods id. The loop then gives only
                    // the tapped position its focus image and resets all others to their plain
                    // image.
                    preOrder.gi_id = data.get(position).gi_id;
                    for(int i = 0;i<data.size();i++){
                        if(position == i){
                            data.get(i).cur_img = data.get(i).gi_imgFocus;
                        }else {
                            data.get(i).cur_img = data.get(i).gi_img;
                        }
                        goodsAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The size of whichever list setData last received; data must be set before the
            // RecyclerView asks for a count.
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
