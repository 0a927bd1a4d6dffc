/*
 * Builds a pick-up errand order form (sender and receiver phones and addresses, service time,
 * goods type, coupon, remark and extra fee) and gathers every choice into one shared PreOrderBean.
 * Address, coupon and contact choices come back through onActivityResult, keyed by request codes 0
 * to 6. The time dialog writes the date and time, and the goods strip, loaded from the server,
 * sets the goods id. Tapping pay validates the form, sends the first pre-order step with the
 * cached user token, and on success opens the payment screen with the returned temp key. Each time
 * the fragment is shown again, the goods list and time pickers are reloaded.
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
 * 取货
 */
public class PickFragment extends BaseFragment implements View.OnClickListener {

    private final static String TAG = "PickFragment";

    private ImageView iv_start_phone_used,iv_end_phone_used;

    private TextView tv_start_address, tv_end_address, tv_start_address_used, tv_end_address_used, tv_time, tv_time_ok, tv_time_cancel, tv_coupon;

    private EditText et_start_phone, et_end_phone, et_remark, et_extra_money;

    /**
     * These pickers live inside timeDialog, not in the fragment layout, so they exist only after
     * initView has built the dialog.
     */
    private NumberPicker np_date, np_hour, np_min;

    private RecyclerView rv_goods;

    private TextView tv_price, tv_cal_price, tv_pay;

    /**
     * Image options for the goods strip: circular, memory-cached and stretched to fit, and shared
     * by every bound item.
     */
    private ImageOptions options;

    private GoodsAdapter goodsAdapter;

    /**
     * Labels for np_date. The picker index (0 for today, 1 for tomorrow) becomes
     * preOrder.date_type.
     */
    private String[] date = new String[]{"今天", "明天"};

    /**
     * Replaced with a new list on each successful goods fetch, so the adapter must be given the
     * new reference each time.
     */
    private ArrayList<GoodsBean> goodsBeanList = new ArrayList<>();

    private Dialog timeDialog;

    /**
     * Collects the order across clicks, activity results and network callbacks. It is created only
     * in initData, so its values survive hide and show cycles.
     */
    private PreOrderBean preOrder;

    private boolean hasCalPrice = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_pick, container, false);
        // initView must run first, because initData attaches the adapter to rv_goods and initTime
        // configures the dialog pickers.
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
        // Reads the cached user from file. If one exists, the receiver phone is prefilled with
        // that user's mobile.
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
        // The time dialog is built once here and reused by the tv_time clicks.
        timeDialog = new Dialog(getActivity());
        timeDialog.setCanceledOnTouchOutside(false);
        Window window = timeDialog.getWindow();
        // Android requires a window feature to be requested before content is set, so this must
        // stay ahead of setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent window background lets only the dialog layout's own drawing show.
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        timeDialog.setContentView(R.layout.dialog_time_pick);
        // Sizing is applied after setContentView so the dialog spans the full screen width.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        np_date = (NumberPicker) timeDialog.findViewById(R.id.np_date);
        np_hour = (NumberPicker) timeDialog.findViewById(R.id.np_hour);
        np_min = (NumberPicker) timeDialog.findViewById(R.id.np_min);
        tv_time_ok = (TextView) timeDialog.findViewById(R.id.tv_time_ok);
        tv_time_ok.setOnClickListener(this);
        tv_time_cancel = (TextView) timeDialog.findViewById(R.id.tv_time_cancel);
        tv_time_cancel.setOnClickListener(this);
        rv_goods = (RecyclerView) view.findViewById(R.id.rv_goods);
        // A staggered grid with one span and horizontal orientation gives a single horizontally
        // scrolling row of goods.
        rv_goods.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        rv_goods.setItemAnimator(new DefaultItemAnimator());
    }

    protected void initData() {
        preOrder = new PreOrderBean();
        goodsAdapter = new GoodsAdapter();
        // The adapter starts on the empty list. getGoods replaces it once the server answers.
        goodsAdapter.setData(goodsBeanList);
        rv_goods.setAdapter(goodsAdapter);
        options = new ImageOptions.Builder()
                .setIgnoreGif(false)
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setUseMemCache(true)
                .setCircular(true)
                .build();
        getGoods();
        initTime();
    }

    @Override
    public void onClick(View v) {
        // Request codes: 0 and 1 are map picks for start and end, 2 and 3 are saved addresses for
        // start and end, 4 is the coupon, and 5 and 6 are contacts for start and end.
        // onActivityResult dispatches on the same numbers.
        switch (v.getId()) {
            case R.id.iv_end_phone_used://使用通讯录
                Intent endPhoneIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // The picked contact returns under code 6 and fills the receiver phone.
                startActivityForResult(endPhoneIntent, 6);
                break;
            case R.id.iv_start_phone_used://使用通讯录
                Intent startPhoneIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(startPhoneIntent, 5);
                break;
            case R.id.tv_coupon:
                Intent intentC = new Intent(getActivity(), CouponMineActivity.class);
                // The chosen coupon comes back under request code 4 with vc_id and ct_money
                // extras.
                intentC.putExtra("vc_type", 3);
                startActivityForResult(intentC, 4);
                break;
            case R.id.tv_end_address://使用地图
                Intent intent3 = new Intent(getActivity(), AddressSetActivity.class);
                startActivityForResult(intent3, 1);
                break;
            case R.id.tv_end_address_used://使用地址
                Intent intentAdr = new Intent(getActivity(), AddressActivity.class);
                // choose_mode asks the address list to return a selection. The reply arrives under
                // code 3 as an AddressBean.
                intentAdr.putExtra("choose_mode", true);
                startActivityForResult(intentAdr, 3);
                break;
            case R.id.tv_pay://确认下单
                preOrderStep1();
                break;
            case R.id.tv_start_address://使用地图
                Intent intent4 = new Intent(getActivity(), AddressSetActivity.class);
                startActivityForResult(intent4, 0);
                break;
            case R.id.tv_start_address_used://使用地址
                Intent intentSt = new Intent(getActivity(), AddressActivity.class);
                intentSt.putExtra("choose_mode", true);
                startActivityForResult(intentSt, 2);
                break;
            case R.id.tv_time://时间
                // The guard keeps a second tap from calling show on a dialog that is already
                // visible.
                if (!timeDialog.isShowing()) {
                    timeDialog.show();
                }
                break;
            case R.id.tv_time_cancel://时间对话框取消
                timeDialog.dismiss();
                break;
            case R.id.tv_time_ok://时间对话框确定
                timeDialog.dismiss();
                // Example: tomorrow, hour 14 and minute 30 give date_type 1, service_time
                // "14:30:00" and the label "明天 14:30". Values are not zero-padded, so hour 9 and
                // minute 5 give "9:5:00". Until OK is tapped, these fields keep whatever
                // PreOrderBean starts with.
                preOrder.date_type = np_date.getValue();
                preOrder.service_time = np_hour.getValue() + ":" + np_min.getValue() + ":00";
                tv_time.setText(date[np_date.getValue()] + " " + np_hour.getValue() + ":" + np_min.getValue());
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
        // Runs only when the fragment becomes visible. The goods are fetched again and the pickers
        // reset to the current clock, but the fields already in preOrder stay.
        if (!hidden) {
            getGoods();
            initTime();
        }
    }

    /**
     * Captures the current hour and minute once. Both listeners close over these values, so the
     * floors stay at the time initTime last ran. Example: at 14:37, today allows hours 14 to 23
     * and minutes 37 to 59.
     */
    public void initTime() {
        final Calendar c = Calendar.getInstance();
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);
        // The displayed labels are set before the range, so index 0 shows today and index 1 shows
        // tomorrow.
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
        // Choosing tomorrow opens the hours and minutes from 0. Going back to today restores the
        // floors at the current hour and minute, as setting the hour does not call its listener.
        np_date.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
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
        // Minutes are floored at the current minute only while today and the captured hour are
        // selected. Otherwise they open 0–59 and reset to 0.
        np_hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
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


    /**
     * 获得商品信息
     */
    private void getGoods() {
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            GetGoodsRequestModel model = new GetGoodsRequestModel();
            model.gi_type = 3;
            model.token = oldUserBean.token;
            GetGoodsRequest request = new GetGoodsRequest(model);
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    if (Helpers.isRequestValid(request)) {
                        try {
                            // A code other than 0, a parse exception or an invalid request each
                            // end in the same error alert, which carries the request's error
                            // status message.
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                goodsBeanList = new Gson().fromJson(request.getResponseObject().getJSONArray("data").toString(), new TypeToken<ArrayList<GoodsBean>>() {
                                }.getType());
                                // The first goods item becomes the default choice: its id goes
                                // into preOrder and it shows its focus image. An empty list leaves
                                // gi_id unchanged.
                                if(goodsBeanList.size()>0){
                                    preOrder.gi_id = goodsBeanList.get(0).gi_id;
                                    goodsBeanList.get(0).cur_img = goodsBeanList.get(0).gi_imgFocus;
                                }
                                // The adapter still holds the old list, so the freshly parsed list
                                // must be handed over before the refresh.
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
     * 预下单第一步
     */
    private void preOrderStep1() {

        preOrder.end_mobile = et_end_phone.getText().toString();
        preOrder.start_mobile = et_start_phone.getText().toString();
        try {
            // The remark is URL-encoded as UTF-8. Every Java platform supports UTF-8, so the catch
            // branch is not reached in practice, and if it were, the previous remark would stay.
            preOrder.order_remark = URLEncoder.encode(et_remark.getText().toString(),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        preOrder.express_money = et_extra_money.getText().toString();
        //验证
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
        // With no cached user, a valid form sends nothing.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            PreOrderStep1RequestModel model = new PreOrderStep1RequestModel();
            model.token = oldUserBean.token;
            // This step sends only the goods id, fee, time, coordinates, queue fields and coupon.
            // The phones, encoded addresses and remark reach the server only through
            // PaymentActivity.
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
            // The progress dialog is cancelled as the first step of the handler, so every outcome
            // (success, error code or exception) dismisses it.
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                JSONObject jsonObject = request.getResponseObject().getJSONObject("data");
                                // The temp key is stored on preOrder so preOrderStep2 can forward
                                // it. The same data object is also parsed whole into
                                // PreOrderResult.
                                preOrder.temp_key = jsonObject.optString("temp_key");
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


    /**
     * 预下单第二步
     */
    private void preOrderStep2(PreOrderResult preOrderResult) {
        // Hands the payment screen the temp key, the contact and address fields as stored
        // (addresses and remark URL-encoded), and a flag of "Order".
        Intent intent = new Intent(getActivity(), PaymentActivity.class);
        intent.putExtra("temp_key", preOrder.temp_key);
        intent.putExtra("start_man", preOrder.start_man);
        intent.putExtra("start_mobile", preOrder.start_mobile);
        intent.putExtra("start_adr", preOrder.start_adr);
        intent.putExtra("end_man", preOrder.end_man);
        intent.putExtra("end_mobile", preOrder.end_mobile);
        intent.putExtra("end_adr", preOrder.end_adr);
        intent.putExtra("order_remark",preOrder.order_remark);
        intent.putExtra("flag", "Order");
        Bundle bundle = new Bundle();
        // putSerializable requires PreOrderResult to be Serializable. The payment screen reads it
        // under the key "preOrderResult".
        bundle.putSerializable("preOrderResult", preOrderResult);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (data != null) {
                    try {
                        // For a map pick, city plus district is stored URL-encoded in preOrder,
                        // while the label shows it unencoded. The coordinates are kept as the
                        // picker's strings.
                        preOrder.start_adr = URLEncoder.encode(data.getStringExtra("city") + data.getStringExtra("district"),"UTF-8");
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
                        preOrder.end_adr = URLEncoder.encode(data.getStringExtra("city") + data.getStringExtra("district"),"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    preOrder.end_lat = data.getStringExtra("lat");
                    preOrder.end_lng = data.getStringExtra("lng");
                    tv_end_address.setText(data.getStringExtra("city") + data.getStringExtra("district"));
                }
                break;
            case 2:
                if (data != null) {
                    // A saved address also replaces the sender phone field with the address's
                    // mobile. The address text is its base address followed by its details.
                    AddressBean addressBeanS = (AddressBean) data.getExtras().getSerializable("address");
                    try {
                        preOrder.start_adr = URLEncoder.encode(addressBeanS.va_adr + addressBeanS.va_adr_details,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    preOrder.start_lat = addressBeanS.va_lat;
                    preOrder.start_lng = addressBeanS.va_lng;
                    tv_start_address.setText(addressBeanS.va_adr + addressBeanS.va_adr_details);
                    et_start_phone.setText(addressBeanS.va_mobile);
                }
                break;
            case 3:
                if (data != null) {
                    AddressBean addressBean = (AddressBean) data.getExtras().getSerializable("address");
                    try {
                        // Same as code 2, but for the receiver: the address, coordinates and
                        // receiver phone field.
                        preOrder.end_adr = URLEncoder.encode(addressBean.va_adr + addressBean.va_adr_details,"UTF-8");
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
                    // Stores the coupon id for the next pre-order request and shows the coupon
                    // amount on tv_coupon.
                    preOrder.vc_id = data.getStringExtra("vc_id");
                    tv_coupon.setText(data.getStringExtra("ct_money"));
                }
                break;
            case 5:
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        // Element 1 of the returned array is used as the phone number. Any
                        // exception is printed, and both the field and preOrder keep their
                        // previous values.
                        String[] contacts = getPhoneContacts(uri);
                        et_start_phone.setText(contacts[1]);
                        preOrder.start_mobile = contacts[1];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            case 6:
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        String[] contacts = getPhoneContacts(uri);
                        // Same as code 5, but fills the receiver phone.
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
        // Dismissing here keeps the time dialog's window from outliving the fragment.
        timeDialog.dismiss();
    }

    /**
     * Shows each goods item's name and circular image. The selected item shows its focus image
     * through cur_img, and the others show their plain image.
     */
    class GoodsAdapter extends RecyclerView.Adapter<GoodsAdapter.MyViewHolder> {

        private ArrayList<GoodsBean> data;

        /**
         * Stores the reference without copying. The caller must call notifyDataSetChanged to
         * redraw.
         */
        public void setData(ArrayList<GoodsBean> data) {
            this.data = data;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_goods, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            holder.tv_goods.setText(data.get(position).gi_name);
            // An empty cur_img (an item never selected) falls back to the plain image, and both
            // paths are appended to the server host.
            if (Helpers.isEmpty(data.get(position).cur_img)) {
                x.image().bind(holder.iv_goods, "http://www.app.example" + data.get(position).gi_img, options);
            } else {
                x.image().bind(holder.iv_goods, "http://www.app.example" + data.get(position).cur_img, options);
            }
            // The position is captured at bind time. A tap makes that item the order's goods, sets
            // its focus image, resets every other item to its plain image, and rebinds the list.
            holder.iv_goods.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
            // data must be set before the RecyclerView first asks for a count. initData calls
            // setData before setAdapter for this reason.
            return data.size();
        }

        /**
         * Caches the name and image views so each rebind skips the view lookups.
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
