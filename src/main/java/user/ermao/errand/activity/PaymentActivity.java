/*
 * Presents a payment sheet for one of four purposes chosen by the "flag" intent extra: a balance
 * recharge, a new order, a repeat payment of an existing order, or an express fee. initData reads
 * that purpose's extras, shows the amount due and records it in obligation, and except for
 * recharge asks the server for the wallet balance to show whether account payment can cover it.
 * Tapping pay sends a request for that purpose with the selected payType; a successful reply
 * either hands signed parameters to the WeChat or Alipay SDK or, for account payment, reports the
 * outcome directly. Alipay results come back from a worker thread through aliPayHandler, which
 * reads the static flag and CURRENT_OT_NUMBER to decide whether to open the order detail screen
 * before finishing.
 */
package user.ermao.errand.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONObject;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.OrderDetailBean;
import user.ermao.errand.bean.PreOrderResult;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.bean.WeChatPayBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.ExpressPayRequest;
import user.ermao.errand.requests.OrderDetailRequest;
import user.ermao.errand.requests.PayAgainRequest;
import user.ermao.errand.requests.PayRechargeRequest;
import user.ermao.errand.requests.PreOrderStep2Request;
import user.ermao.errand.requests.UserInfoRequest;
import user.ermao.errand.requests.model.CommonRequestModel;
import user.ermao.errand.requests.model.ExpressPayRequestModel;
import user.ermao.errand.requests.model.OrderDetailRequestModel;
import user.ermao.errand.requests.model.PayAgainRequestModel;
import user.ermao.errand.requests.model.PayRechargeRequestModel;
import user.ermao.errand.requests.model.PreOrderStep2RequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;
import user.ermao.errand.utils.alipay.AuthResult;
import user.ermao.errand.utils.alipay.PayResult;

/**
 * All six clickable views share this activity as their listener, so every tap is dispatched by
 * view id in onClick.
 */
public class PaymentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Selectable payment rows; tapping one sets payType and moves the tick.
     */
    private View view_ali, view_wx, view_account;
    /**
     * Tick images for the three methods; iv_check_account is also hidden by getUserInfo when the
     * balance is below the amount due.
     */
    private ImageView iv_check_ali, iv_check_wx, iv_check_account, iv_close;
    private Button btn_pay;
    private TextView tv_real_money, tv_detail, tv_account_money;

    /**
     * Values for Message.what, telling aliPayHandler whether msg.obj holds a payment result map or
     * an authorization result map.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * 用于区分支付来源：Recharge、Order、PayAgain、Express
     */
    public static String flag;

    /**
     * Intent extras kept for the pay request: money and vrs_id for Recharge; temp_key through
     * order_remark for Order; ot_number for PayAgain and Express; pay_money for Express only.
     */
    private String money, vrs_id, temp_key, start_man, start_mobile, start_adr, end_man, end_mobile, end_adr, order_remark, ot_number, pay_money;
    // 1：微信，2：支付宝，3：余额
    private int payType = 1;
    /**
     * Starts as an empty object so getOrderDetail can fill it in the PayAgain flow; the Order flow
     * replaces it with the serialized extra, which may be null. tv_detail passes it to
     * PaymentDetailActivity.
     */
    private PreOrderResult preOrderResult = new PreOrderResult();
    /**
     * Static order number read after payment to open OrderDetail2Activity. The Order flow takes it
     * from the server's reply; PayAgain and Express copy it from the ot_number extra before
     * sending.
     */
    public static String CURRENT_OT_NUMBER;
    /**
     * Amount due, parsed from the same string shown in tv_real_money and compared with the balance
     * in getUserInfo; it stays 0 until a flow sets it.
     */
    private double obligation;
    /**
     * Last wallet balance parsed from the user info reply.
     */
    private double vi_last_money;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only lives as long as the
     * activity.
     */
    private BroadcastReceiver closeReceiver;



    /**
     * Built during activity construction on the main thread, so it binds to the main looper;
     * callAliPay's worker thread posts to it so the toasts and navigation run on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler aliPayHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        Toast.makeText(PaymentActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        // Except for a recharge, the user is taken to the detail screen of the
                        // order that was just paid, identified by CURRENT_OT_NUMBER.
                        if (!flag.equals("Recharge")) {
                            Intent intent = new Intent(PaymentActivity.this, OrderDetail2Activity.class);
                            intent.putExtra("ot_number", CURRENT_OT_NUMBER);
                            startActivity(intent);
                        }
                        finish();
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        Toast.makeText(PaymentActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        // Failure takes the same route as success: the detail screen opens for
                        // orders and the activity finishes; only the toast differs.
                        if (!flag.equals("Recharge")) {
                            Intent intent = new Intent(PaymentActivity.this, OrderDetail2Activity.class);
                            intent.putExtra("ot_number", CURRENT_OT_NUMBER);
                            startActivity(intent);
                        }
                        finish();
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    // 判断resultStatus 为“9000”且result_code为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(PaymentActivity.this, "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(PaymentActivity.this, "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered before the views are set up, and initView must run before
        // initData because initData writes to the views it finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_dialog);

        closeReceiver = new CloseMyselfReceive();
        registerReceiver(closeReceiver, new IntentFilter("CloseMyselfReceive"));
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; unregistering a receiver that was
        // never registered would throw.
        unregisterReceiver(closeReceiver);
    }


    /**
     * Binds the layout's views. Pay, close, detail and the three method rows get click handling;
     * the tick images and money labels are only displayed.
     */
    public void initView() {
        tv_detail = findViewById(R.id.tv_detail);
        tv_detail.setOnClickListener(this);
        iv_close = findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        btn_pay = findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(this);
        view_ali = findViewById(R.id.view_ali);
        view_ali.setOnClickListener(this);
        view_wx = findViewById(R.id.view_wx);
        view_wx.setOnClickListener(this);
        view_account = findViewById(R.id.view_account);
        view_account.setOnClickListener(this);
        iv_check_ali = findViewById(R.id.iv_check_ali);
        iv_check_wx = findViewById(R.id.iv_check_wx);
        iv_check_account = findViewById(R.id.iv_check_account);
        tv_real_money = findViewById(R.id.tv_real_money);
        tv_account_money = findViewById(R.id.tv_account_money);
    }

    public void initData() {
        // Static, so the Alipay handler and the account-payment paths read the flag of the
        // activity that was started last.
        flag = getIntent().getStringExtra("flag");
        tv_detail.setVisibility(View.VISIBLE);
        // Recharge: empty money or vrs_id become "0"; the account row and the detail link are
        // hidden, since a recharge cannot be paid from the balance. A money extra that is not
        // numeric makes parseDouble throw here.
        if (flag != null && flag.equals("Recharge")) {
            money = getIntent().getStringExtra("money");
            if (Helpers.isEmpty(money)) {
                money = "0";
            }
            vrs_id = getIntent().getStringExtra("vrs_id");
            if(Helpers.isEmpty(vrs_id)){
                vrs_id = "0";
            }
            view_account.setVisibility(View.GONE);
            tv_real_money.setText(money + "元");
            tv_detail.setVisibility(View.GONE);
            obligation = Double.parseDouble(money);
        } else if (flag != null && flag.equals("Order")) {
            temp_key = getIntent().getStringExtra("temp_key");
            start_man = getIntent().getStringExtra("start_man");
            start_mobile = getIntent().getStringExtra("start_mobile");
            start_adr = getIntent().getStringExtra("start_adr");
            end_man = getIntent().getStringExtra("end_man");
            end_mobile = getIntent().getStringExtra("end_mobile");
            end_adr = getIntent().getStringExtra("end_adr");
            end_adr = getIntent().getStringExtra("end_adr");
            order_remark = getIntent().getStringExtra("order_remark");
            preOrderResult = (PreOrderResult) getIntent().getExtras().getSerializable("preOrderResult");
            if (preOrderResult != null) {
                tv_real_money.setText(preOrderResult.real_money + "元");
                obligation = Double.parseDouble(preOrderResult.real_money);
            }
            view_account.setVisibility(View.VISIBLE);
            // Called after obligation is set so the balance can be compared with the amount due
            // when the reply arrives.
            getUserInfo();
        } else if (flag != null && flag.equals("PayAgain")) {
            ot_number = getIntent().getStringExtra("ot_number");
            getOrderDetail(ot_number);
            view_account.setVisibility(View.VISIBLE);
        } else if (flag != null && flag.equals("Express")) {
            ot_number = getIntent().getStringExtra("ot_number");
            pay_money = getIntent().getStringExtra("pay_money");
            view_account.setVisibility(View.VISIBLE);
            tv_real_money.setText(pay_money + "元");
            obligation = Double.parseDouble(pay_money);
            getUserInfo();
        }
        // Selects WeChat as the default method, which sets payType to 1 and draws its tick through
        // the same path as a user tap.
        view_wx.performClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pay:
                // Without a flag there is no request to build, so pay does nothing; a flag
                // matching none of the four names is ignored the same way.
                if (flag == null)
                    return;
                if (flag.equals("Recharge")) {
                    // For a recharge, payType 3 sends nothing; the account row is hidden in this
                    // flow.
                    if (payType == 2) {
                        getRechargeInfo("zfb");
                    } else if (payType == 1) {
                        getRechargeInfo("wx");
                    }
                } else if (flag.equals("Order")) {
                    getOrderPayInfo(payType);
                } else if (flag.equals("PayAgain")) {
                    getPayAgainPayInfo(payType);
                } else if (flag.equals("Express")) {
                    getExpressPayInfo(payType);
                }
                break;
            case R.id.iv_close:
                onBackPressed();
                break;
            // tv_detail is hidden for recharges, so this only opens for the other flows, passing
            // the price breakdown held in preOrderResult.
            case R.id.tv_detail:
                Intent intent = new Intent(this, PaymentDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("preOrderResult", preOrderResult);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            // Hiding iv_check_account does not stop this row from being chosen; a short balance is
            // then reported by the server's "037" pay_status.
            case R.id.view_account:
                payType = 3;
                initStatus(payType);
                break;
            case R.id.view_ali:
                payType = 2;
                initStatus(payType);
                break;
            case R.id.view_wx:
                payType = 1;
                initStatus(payType);
                break;
        }
    }

    /**
     * 根据支付方式切换选中状态
     *
     * @param payType 1：微信，2：支付宝，3：余额
     */
    public void initStatus(int payType) {
        // Clears all three ticks first so that exactly one is shown for 1, 2 or 3; any other value
        // leaves all three cleared.
        iv_check_ali.setImageResource(R.drawable.bg_circle_gray_empty);
        iv_check_wx.setImageResource(R.drawable.bg_circle_gray_empty);
        iv_check_account.setImageResource(R.drawable.bg_circle_gray_empty);

        switch (payType) {
            case 1:
                iv_check_wx.setImageResource(R.drawable.icon_check);
                break;
            case 2:
                iv_check_ali.setImageResource(R.drawable.icon_check);
                break;
            case 3:
                iv_check_account.setImageResource(R.drawable.icon_check);
                break;
        }
    }


    /**
     * 获取各类型充值信息
     *
     * @param type
     */
    private void getRechargeInfo(final String type) {
        // Reads the cached logged-in user; if the cache is empty, nothing is sent and no message
        // is shown.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            PayRechargeRequestModel model = new PayRechargeRequestModel();
            model.token = oldUserBean.token;
            // When a vrs_id other than "0" is given, money is sent as "0", so "5" with money "50"
            // sends money "0"; with vrs_id "0" the entered amount is sent.
            if(!vrs_id.equals("0")){
                model.money = "0";
            }else{
                model.money = money;
            }
            model.vrs_id = vrs_id;
            model.type = type;
            PayRechargeRequest request = new PayRechargeRequest(model);
            // The dialog is closed as the first step of the callback, before any branch, so every
            // outcome dismisses it.
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    // Three failures lead to the same alert with the request's error text: an
                    // invalid request, a code other than 0, and any exception while reading the
                    // reply, such as a missing "data" object.
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                if (type.equals("zfb")) {
                                    // Alipay needs only the signed order string in data.zfbPay;
                                    // optString yields an empty string if the key is absent.
                                    String orderInfo = request.getResponseObject().getJSONObject("data").optString("zfbPay");
                                    callAliPay(orderInfo);
                                } else if (type.equals("wx")) {
                                    JSONObject jsonObject = request.getResponseObject().getJSONObject("data");
                                    WeChatPayBean weChatPay = new WeChatPayBean();
                                    weChatPay.appid = jsonObject.optString("appid");
                                    weChatPay.noncestr = jsonObject.optString("noncestr");
                                    // The JSON key "package" is stored in packageValue because
                                    // package is a reserved word in Java.
                                    weChatPay.packageValue = jsonObject.optString("package");
                                    weChatPay.partnerid = jsonObject.optString("partnerid");
                                    weChatPay.prepayid = jsonObject.optString("prepayid");
                                    weChatPay.sign = jsonObject.optString("sign");
                                    weChatPay.timestamp = jsonObject.optString("timestamp");
                                    callWeChatPay(weChatPay);
                                }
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


    /**
     * 获取订单各类型支付信息
     *
     * @param type
     */
    private void getOrderPayInfo(final int type) {
        // Sends the stored delivery details with the chosen pay_type; the server's reply carries
        // the new ot_number and, depending on the method, the SDK parameters or the account
        // payment status.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            PreOrderStep2RequestModel model = new PreOrderStep2RequestModel();
            model.token = oldUserBean.token;
            model.temp_key = temp_key;
            model.end_adr = end_adr;
            model.end_man = end_man;
            model.end_mobile = end_mobile;
            model.start_adr = start_adr;
            model.start_man = start_man;
            model.start_mobile = start_mobile;
            model.pay_type = type;
            model.order_remark = order_remark;
            PreOrderStep2Request request = new PreOrderStep2Request(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                // Stored before branching so the Alipay handler and the account
                                // success path below both open the order that was just created.
                                CURRENT_OT_NUMBER = request.getResponseObject().getJSONObject("data").optString("ot_number");
                                if (type == 2) {
                                    String orderInfo = request.getResponseObject().getJSONObject("data").optString("zfbPay");
                                    callAliPay(orderInfo);
                                } else if (type == 1) {
                                    JSONObject jsonObject = request.getResponseObject().getJSONObject("data");
                                    WeChatPayBean weChatPay = new WeChatPayBean();
                                    weChatPay.appid = jsonObject.optString("appid");
                                    weChatPay.noncestr = jsonObject.optString("noncestr");
                                    weChatPay.packageValue = jsonObject.optString("package");
                                    weChatPay.partnerid = jsonObject.optString("partnerid");
                                    weChatPay.prepayid = jsonObject.optString("prepayid");
                                    weChatPay.sign = jsonObject.optString("sign");
                                    weChatPay.timestamp = jsonObject.optString("timestamp");
                                    callWeChatPay(weChatPay);
                                } else if (type == 3) {
                                    // For account payment, pay_status "037" is shown as
                                    // insufficient balance and the sheet stays open. Any other
                                    // value, including the empty string optString returns for a
                                    // missing key, counts as success.
                                    if (request.getResponseObject().getJSONObject("data").optString("pay_status").equals("037")) {
                                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text), "账户余额不足，请充值或者选择其他支付方式");
                                    } else {
                                        Toast.makeText(PaymentActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                                        // Same navigation as the Alipay handler: show the order's
                                        // detail screen, then finish.
                                        if (!flag.equals("Recharge")) {
                                            Intent intent = new Intent(PaymentActivity.this, OrderDetail2Activity.class);
                                            intent.putExtra("ot_number", CURRENT_OT_NUMBER);
                                            startActivity(intent);
                                        }
                                        finish();
                                    }
                                }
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

    /**
     * 重新支付
     *
     * @param type
     */
    private void getPayAgainPayInfo(final int type) {
        // Pays an existing order again. The order number is already known, so CURRENT_OT_NUMBER is
        // set from the extra before the request rather than from the reply.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            PayAgainRequestModel model = new PayAgainRequestModel();
            model.token = oldUserBean.token;
            model.pay_type = type;
            model.ot_number = ot_number;
            CURRENT_OT_NUMBER = ot_number;
            PayAgainRequest request = new PayAgainRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                if (type == 2) {
                                    String orderInfo = request.getResponseObject().getJSONObject("data").optString("zfbPay");
                                    callAliPay(orderInfo);
                                } else if (type == 1) {
                                    JSONObject jsonObject = request.getResponseObject().getJSONObject("data");
                                    WeChatPayBean weChatPay = new WeChatPayBean();
                                    weChatPay.appid = jsonObject.optString("appid");
                                    weChatPay.noncestr = jsonObject.optString("noncestr");
                                    weChatPay.packageValue = jsonObject.optString("package");
                                    weChatPay.partnerid = jsonObject.optString("partnerid");
                                    weChatPay.prepayid = jsonObject.optString("prepayid");
                                    weChatPay.sign = jsonObject.optString("sign");
                                    weChatPay.timestamp = jsonObject.optString("timestamp");
                                    callWeChatPay(weChatPay);
                                } else if (type == 3) {
                                    // optJSONObject returns null when "data" is absent or not an
                                    // object; for account payment that null case counts as
                                    // success. The WeChat and Alipay branches use getJSONObject,
                                    // which throws instead and ends in the catch block's alert.
                                    JSONObject jsonObject = request.getResponseObject().optJSONObject("data");
                                    if (jsonObject == null) {
                                        Toast.makeText(PaymentActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                                        if (!flag.equals("Recharge")) {
                                            Intent intent = new Intent(PaymentActivity.this, OrderDetail2Activity.class);
                                            intent.putExtra("ot_number", CURRENT_OT_NUMBER);
                                            startActivity(intent);
                                        }
                                        finish();
                                    } else {
                                        // A present data object is checked for "037" the same way
                                        // as in getOrderPayInfo: that status means insufficient
                                        // balance, anything else means paid.
                                        if(jsonObject.optString("pay_status").equals("037") ){
                                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), "账户余额不足，请充值或者选择其他支付方式");
                                        }else{
                                            Toast.makeText(PaymentActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                                            if (!flag.equals("Recharge")) {
                                                Intent intent = new Intent(PaymentActivity.this, OrderDetail2Activity.class);
                                                intent.putExtra("ot_number", CURRENT_OT_NUMBER);
                                                startActivity(intent);
                                            }
                                            finish();
                                        }
                                    }
                                }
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

    private void getExpressPayInfo(final int type) {
        // Pays an express fee for an existing order. It follows the same reply handling as
        // getPayAgainPayInfo but also sends the amount from the pay_money extra.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            ExpressPayRequestModel model = new ExpressPayRequestModel();
            model.token = oldUserBean.token;
            model.pay_type = type;
            model.ot_number = ot_number;
            model.pay_money = pay_money;
            // Set before sending, since neither the Alipay handler nor the account success path
            // reads an order number from this reply.
            CURRENT_OT_NUMBER = ot_number;
            ExpressPayRequest request = new ExpressPayRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                if (type == 2) {
                                    String orderInfo = request.getResponseObject().getJSONObject("data").optString("zfbPay");
                                    callAliPay(orderInfo);
                                } else if (type == 1) {
                                    JSONObject jsonObject = request.getResponseObject().getJSONObject("data");
                                    WeChatPayBean weChatPay = new WeChatPayBean();
                                    weChatPay.appid = jsonObject.optString("appid");
                                    weChatPay.noncestr = jsonObject.optString("noncestr");
                                    weChatPay.packageValue = jsonObject.optString("package");
                                    weChatPay.partnerid = jsonObject.optString("partnerid");
                                    weChatPay.prepayid = jsonObject.optString("prepayid");
                                    weChatPay.sign = jsonObject.optString("sign");
                                    weChatPay.timestamp = jsonObject.optString("timestamp");
                                    callWeChatPay(weChatPay);
                                } else if (type == 3) {
                                    JSONObject jsonObject = request.getResponseObject().optJSONObject("data");
                                    if (jsonObject == null) {
                                        Toast.makeText(PaymentActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                                        if (!flag.equals("Recharge")) {
                                            Intent intent = new Intent(PaymentActivity.this, OrderDetail2Activity.class);
                                            intent.putExtra("ot_number", CURRENT_OT_NUMBER);
                                            startActivity(intent);
                                        }
                                        finish();
                                    } else {
                                        if(jsonObject.optString("pay_status").equals("037") ){
                                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), "账户余额不足，请充值或者选择其他支付方式");
                                        }else{
                                            Toast.makeText(PaymentActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                                            if (!flag.equals("Recharge")) {
                                                Intent intent = new Intent(PaymentActivity.this, OrderDetail2Activity.class);
                                                intent.putExtra("ot_number", CURRENT_OT_NUMBER);
                                                startActivity(intent);
                                            }
                                            finish();
                                        }
                                    }
                                }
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


    /**
     * 微信支付
     *
     * @param weChatPay
     */
    public void callWeChatPay(WeChatPayBean weChatPay) {
        // Registers the server-supplied appid, copies the signed fields into a PayReq and hands it
        // to WeChat. The method returns right after sendReq, and nothing in this activity receives
        // the WeChat payment result.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
        msgApi.registerApp(weChatPay.appid);
        PayReq request = new PayReq();
        request.appId = weChatPay.appid;
        request.partnerId = weChatPay.partnerid;
        request.prepayId = weChatPay.prepayid;
        request.packageValue = weChatPay.packageValue;
        request.nonceStr = weChatPay.noncestr;
        request.timeStamp = weChatPay.timestamp;
        request.sign = weChatPay.sign;
        msgApi.sendReq(request);
    }

    /**
     * 支付宝支付
     *
     * @param orderInfo
     */
    public void callAliPay(final String orderInfo) {
        // payV2 blocks until the user leaves the Alipay screen, so it runs on a new thread; its
        // result map is posted to aliPayHandler tagged SDK_PAY_FLAG.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(PaymentActivity.this);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderInfo, true);

                // The result map travels as msg.obj and is cast back to Map<String, String> in
                // aliPayHandler.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                aliPayHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Lets other components close the payment sheet by broadcasting the "CloseMyselfReceive"
     * action.
     */
    private class CloseMyselfReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The IntentFilter already limits delivery to this action; the check repeats it before
            // finishing.
            if (intent.getAction().equals("CloseMyselfReceive")) {
                finish();
            }
        }
    }

    private void getOrderDetail(String ot_number) {
        // Used only by the PayAgain flow: loads the order, rebuilds preOrderResult for the detail
        // screen and the amount label, then triggers the balance check.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            OrderDetailRequestModel model = new OrderDetailRequestModel();
            model.ot_number = ot_number;
            model.token = oldUserBean.token;
            OrderDetailRequest request = new OrderDetailRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                JSONObject data = request.getResponseObject().optJSONObject("data");
                                // When "data" is missing, data is null and toString throws; the
                                // catch block turns that into the error alert.
                                OrderDetailBean orderDetailBean = new Gson().fromJson(data.toString(), OrderDetailBean.class);
                                preOrderResult.distance = "--";
                                preOrderResult.goods_price = orderDetailBean.ot_goods_money;
                                // The starting price is the amount left after removing goods,
                                // add-on and express money and adding back the preferential
                                // amount: real 30, goods 10, add 2, express 5, prefer 3 gives
                                // 30-10-2-5+3 = 16. Integer.parseInt throws on decimal strings
                                // such as "30.5", which ends in the error alert and leaves the
                                // amount unset.
                                preOrderResult.start_money = String.valueOf(Integer.parseInt(orderDetailBean.ot_real_money) - Integer.parseInt(orderDetailBean.ot_goods_money) - Integer.parseInt(orderDetailBean.ot_add_price) - Integer.parseInt(orderDetailBean.ot_express_money) + Integer.parseInt(orderDetailBean.ot_prefer_money));
                                // Values not available from the order detail are shown as "--".
                                preOrderResult.increase_money = "--";
                                preOrderResult.gi_addprice = orderDetailBean.ot_add_price;
                                preOrderResult.express_money = orderDetailBean.ot_express_money;
                                preOrderResult.ct_money = orderDetailBean.ot_prefer_money;
                                preOrderResult.real_money = orderDetailBean.ot_real_money;
                                tv_real_money.setText(orderDetailBean.ot_real_money + "元");
                                // The amount due is set before getUserInfo is called, so the
                                // balance comparison uses this order's real price.
                                obligation = Double.parseDouble(preOrderResult.real_money);
                                getUserInfo();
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


    /**
     * 获取用户个人信息
     */
    private void getUserInfo() {
        // Runs without a progress dialog, so it does not block the sheet. A reply whose code is
        // not 0 is ignored silently and leaves the balance label unchanged.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            CommonRequestModel model = new CommonRequestModel();
            model.token = oldUserBean.token;
            UserInfoRequest request = new UserInfoRequest(model);
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                JSONObject data = request.getResponseObject().optJSONObject("data");
                                // If data is null or vi_last_money is missing or not numeric, this
                                // throws and the catch block shows the error alert.
                                vi_last_money = Double.parseDouble(data.optString("vi_last_money"));
                                // A balance below the amount due is labeled as insufficient and
                                // the account tick is hidden: balance "20.5" against obligation
                                // 25.0 shows "，余额不足", while "30" against 25.0 shows the plain
                                // balance with the tick visible.
                                if (vi_last_money < obligation) {
                                    tv_account_money.setText("账户余额：¥" + data.optString("vi_last_money") + "，余额不足");
                                    iv_check_account.setVisibility(View.GONE);
                                } else {
                                    tv_account_money.setText("账户余额：¥" + data.optString("vi_last_money"));
                                    iv_check_account.setVisibility(View.VISIBLE);
                                }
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


}
