/*
 * Runs the login screen, which signs a user in with either a mobile number and password or a
 * mobile number and SMS verification code, and can also hand off a WeChat authorization request.
 * Clicks all go through onClick, which either swaps the visible input fields or calls getCode,
 * login or smsLogin. Those methods validate input, build a request model, and run the request with
 * a callback on the activity. A successful login caches the returned user object to a file and
 * replaces this screen with HomeActivity. The SMS code button shares codeCount and isCodeEnable
 * with a Handler-driven countdown that limits how often a code can be requested.
 */
package user.ermao.errand.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.LoginRequest;
import user.ermao.errand.requests.SmsCodeRequest;
import user.ermao.errand.requests.SmsLoginRequest;
import user.ermao.errand.requests.model.LoginRequestModel;
import user.ermao.errand.requests.model.SmsCodeRequestModel;
import user.ermao.errand.requests.model.SmsLoginRequestModel;
import user.ermao.errand.utils.Constants;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_account, et_psd, et_code;
    private Button btn_login;
    private TextView tv_register, tv_forget_psd, tv_code, tv_wechat_login, tv_code_login, tv_psd_login;
    private View view_sms, view_psd_login_text, view_sms_login_text;
    /**
     * Chooses what the login button does: true sends a password login, false an SMS-code login;
     * only the two mode tabs in onClick change it.
     */
    private boolean isPsdLogin = true;
    private IWXAPI mWxApi;

    /**
     * Gate for requesting a code; getCode clears it before sending, and only the countdown's final
     * tick sets it back.
     */
    private boolean isCodeEnable = true;
    /**
     * Seconds shown on the code button; the countdown reads and decrements it, then resets it to
     * 60 when it finishes.
     */
    private int codeCount = 60;
    private Handler codeHandler = new Handler();
    // Counts down once per second until the verification code can be requested again
    private Runnable codeRunnable = new Runnable() {
        @Override
        public void run() {
            // Tap at t=0, first tick at t=1 shows 60, t=61 shows 0 and leaves codeCount at -1, and
            // the tick at t=62 takes the else branch, so a new code can be requested about 62
            // seconds after the tap.
            if (codeCount >= 0) {
                tv_code.setText("（" + codeCount + "）秒");
                codeHandler.postDelayed(this, 1000);
                codeCount--;
                // Kept false on every tick, so the button stays locked for the whole countdown.
                isCodeEnable = false;
            } else {
                tv_code.setText("获取验证码");
                isCodeEnable = true;
                codeCount = 60;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        initWX();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pending tick so the countdown does not keep posting itself and updating
        // tv_code after the activity is gone.
        codeHandler.removeCallbacks(codeRunnable);
    }

    public void initView() {
        view_sms = findViewById(R.id.view_sms);

        et_account = (EditText) findViewById(R.id.et_account);
        et_psd = (EditText) findViewById(R.id.et_psd);
        et_code = (EditText) findViewById(R.id.et_code);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        tv_code_login = (TextView) findViewById(R.id.tv_code_login);
        tv_code_login.setOnClickListener(this);
        tv_psd_login = (TextView) findViewById(R.id.tv_psd_login);
        tv_psd_login.setOnClickListener(this);
        tv_code = (TextView) findViewById(R.id.tv_code);
        tv_code.setOnClickListener(this);
        tv_register = (TextView) findViewById(R.id.tv_register);
        tv_register.setOnClickListener(this);

        view_psd_login_text = findViewById(R.id.view_psd_login_text);
        view_sms_login_text = findViewById(R.id.view_sms_login_text);

        // Starts in password mode to match isPsdLogin = true; the code field's container
        // visibility before any tab tap comes from the layout.
        view_psd_login_text.setVisibility(View.VISIBLE);
        view_sms_login_text.setVisibility(View.GONE);

        tv_forget_psd = (TextView) findViewById(R.id.tv_forget_psd);
        tv_forget_psd.setOnClickListener(this);

        tv_wechat_login = (TextView) findViewById(R.id.tv_wechat_login);
        tv_wechat_login.setOnClickListener(this);
    }

    public void initWX() {
        // The API must be registered with the app id before sendReq can pass requests to WeChat.
        mWxApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
        mWxApi.registerApp(Constants.APP_ID);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The same button serves both modes, so isPsdLogin alone decides which request is
            // sent.
            case R.id.btn_login:
                if (isPsdLogin) {
                    login();
                } else {
                    smsLogin();
                }
                break;
            case R.id.tv_forget_psd:
                Intent intentPsd = new Intent(this, ForgetPsdActivity.class);
                startActivity(intentPsd);
                break;
            case R.id.tv_code_login:
                view_sms_login_text.setVisibility(View.VISIBLE);
                view_psd_login_text.setVisibility(View.GONE);
                view_sms.setVisibility(View.VISIBLE);
                // Hides the password field but leaves its text in place; switching back shows what
                // was typed before.
                et_psd.setVisibility(View.GONE);
                isPsdLogin = false;
                break;
            case R.id.tv_psd_login:
                view_psd_login_text.setVisibility(View.VISIBLE);
                view_sms_login_text.setVisibility(View.GONE);
                view_sms.setVisibility(View.GONE);
                et_psd.setVisibility(View.VISIBLE);
                isPsdLogin = true;
                break;
            case R.id.tv_register:
                Intent intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_code:
                getCode();
                break;
            case R.id.tv_wechat_login:
                // Asks WeChat for user-info authorization; sendReq only dispatches the request,
                // and nothing in this method waits for or reads a reply.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "ermao_wx_login";
                mWxApi.sendReq(req);
                break;
        }
    }

    private void getCode() {
        // Validation checks only emptiness and length after trimming, so " 13812345678 " passes as
        // 11 digits while "1381234567" (10 digits) is rejected.
        if (Helpers.isEmpty(et_account.getText().toString().trim())) {
            showSafeToast("手机号码不能为空");
        } else if (et_account.getText().toString().trim().length() != 11) {
            showSafeToast("手机号码不正确");
        } else {
            // Taps during the countdown fall through silently, with no toast and no request.
            if (isCodeEnable) {
                // Cleared and the countdown started before the request is sent, so a rapid second
                // tap cannot send twice; the countdown runs whether or not the send succeeds.
                isCodeEnable = false;
                codeHandler.postDelayed(codeRunnable, 1000);
                SmsCodeRequestModel model = new SmsCodeRequestModel();
                model.vi_mobile = et_account.getText().toString().trim();
                SmsCodeRequest request = new SmsCodeRequest(model);
                showProgressDialog();
                request.setRequestHandler(new BaseRequest.RequestHandler() {
                    @Override
                    public void requestFinished(BaseRequest request) {
                        cancelProgressDialog();
                        // Three outcomes end in the same error dialog: an invalid request, a
                        // nonzero "code", or a response whose "code" cannot be read as an int.
                        if (Helpers.isRequestValid(request)) {
                            try {
                                int code = request.getResponseObject().getInt("code");
                                if (code == 0) {
                                    showSafeToast("验证码已发送到您的手机");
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
    }

    private void login() {
        if (Helpers.isEmpty(et_account.getText().toString().trim())) {
            showSafeToast("手机号码不能为空");
        } else if (et_account.getText().toString().trim().length() != 11) {
            showSafeToast("手机号码不正确");
        } else if (Helpers.isEmpty(et_psd.getText().toString())) {
            showSafeToast("密码不能为空");
        } else {
            LoginRequestModel model = new LoginRequestModel();
            model.vi_mobile = et_account.getText().toString().trim();
            // The password is MD5-hashed by Helpers before sending; the raw text never goes into
            // the request model.
            model.vi_pwd = Helpers.getMD5(et_psd.getText().toString());
            LoginRequest request = new LoginRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            if (request.getResponseObject().getInt("code") == 0) {
                                // optJSONObject returns null when "data" is missing or not an
                                // object, and data.toString() then throws; the catch below turns
                                // that into the error dialog.
                                JSONObject data = request.getResponseObject().optJSONObject("data");
                                UserBean userBean = new Gson().fromJson(data.toString(), UserBean.class);
                                // The same cache file name is used by smsLogin, so either login
                                // path overwrites the stored user with the newest one.
                                FileManager.saveObject(userBean, "user_info_cache.sdf", SDApplication.context);
                                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                startActivity(intent);
                                // finish() removes this screen from the back stack, so Back from
                                // HomeActivity does not return to the login form.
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

    private void smsLogin() {
        if (Helpers.isEmpty(et_account.getText().toString().trim())) {
            showSafeToast("手机号码不能为空");
        } else if (et_account.getText().toString().trim().length() != 11) {
            showSafeToast("手机号码不正确");
        } else if (Helpers.isEmpty(et_code.getText().toString())) {
            showSafeToast("验证码不能为空");
        } else {
            SmsLoginRequestModel model = new SmsLoginRequestModel();
            model.vi_mobile = et_account.getText().toString().trim();
            // The code is sent exactly as typed, not trimmed, unlike the mobile number.
            model.check_code = et_code.getText().toString();
            SmsLoginRequest request = new SmsLoginRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            if (request.getResponseObject().getInt("code") == 0) {
                                // getString throws a JSONException if "data" is missing, which
                                // leads to the error dialog below. If "data" is an object,
                                // getString returns its JSON text, so Gson receives the same input
                                // as in login.
                                String data = request.getResponseObject().getString("data");
                                UserBean userBean = new Gson().fromJson(data, UserBean.class);
                                FileManager.saveObject(userBean, "user_info_cache.sdf", SDApplication.context);
                                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                            // Only this path prints the stack trace; the user still sees just the
                            // request's error status message.
                            e.printStackTrace();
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
