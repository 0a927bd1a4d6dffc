/*
 * Links a phone number to a WeChat-derived account. The user enters an 11-character number,
 * requests an SMS code, then submits the number and code along with the openid, nickname and sex
 * from the Wechat1Bean extra. getCode starts a one-second Handler countdown on tv_code, and the
 * shared isCodeEnable flag blocks new code requests until the countdown resets it. On a zero
 * response code, doBind stores the returned UserBean in the user_info_cache.sdf cache, which the
 * other screens read their token from, and then opens HomeActivity.
 */
package user.ermao.errand.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONException;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.bean.Wechat1Bean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.BindPhoneRequest;
import user.ermao.errand.requests.BindPhoneRequestModel;
import user.ermao.errand.requests.SmsCodeRequest;
import user.ermao.errand.requests.model.SmsCodeRequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_account;

    private EditText et_code;
    private TextView tv_code;
    private Button btn_ok;

    private ImageView iv_back;
    private TextView tv_title;

    /**
     * Set once in initData from the launching intent. doBind dereferences it, so the activity must
     * be started with a Wechat1Bean under the key userBean.
     */
    private Wechat1Bean wechat1Bean;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending countdown tick, so the runnable stops reposting itself and no longer
        // writes to tv_code after the activity is gone.
        codeHandler.removeCallbacks(codeRunnable);
    }

    /**
     * 初始化数据
     */
    public void initData() {
        // getExtras() returns null when the intent carries no extras, so launching without extras
        // fails here at creation rather than at bind time.
        this.wechat1Bean = (Wechat1Bean) getIntent().getExtras().getSerializable("userBean");
    }

    /**
     * 初始化控件
     */
    public void initView() {
        et_account = (EditText) findViewById(R.id.et_account);
        et_code = (EditText) findViewById(R.id.et_code);
        tv_code = (TextView) findViewById(R.id.tv_code);
        tv_code.setOnClickListener(this);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

        tv_title = (TextView) findViewById(R.id.tv_title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_code:
                getCode();
                break;
            case R.id.btn_ok:
                doBind();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
        }

    }
    /**
     * State shared by getCode and codeRunnable: the flag gates new code requests, and codeCount
     * holds the next number of seconds to show.
     */
    private boolean isCodeEnable = true;
    private int codeCount = 60;
    private Handler codeHandler = new Handler();
    private Runnable codeRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: the first tick, one second after the tap, shows 60. Each later tick shows the
            // count, reposts and decrements, so 60 down to 0 appear over 61 ticks. The tick after
            // 0, with codeCount now -1, restores the label, re-enables requests and resets the
            // count to 60, about 62 seconds after the tap.
            if (codeCount >= 0) {
                tv_code.setText("（" + codeCount + "）秒");
                codeHandler.postDelayed(this, 1000);
                codeCount--;
                isCodeEnable = false;
            } else {
                tv_code.setText("获取验证码");
                isCodeEnable = true;
                codeCount = 60;
            }
        }
    };
    /**
     * 获取验证码
     */
    private void getCode() {
        // Only emptiness and an exact length of 11 after trimming are checked, so any eleven
        // characters, letters included, pass.
        if (Helpers.isEmpty(et_account.getText().toString().trim())) {
            showSafeToast("手机号码不能为空");
        } else if (et_account.getText().toString().trim().length() != 11) {
            showSafeToast("手机号码不正确");
        } else {
            // A tap while the countdown runs is ignored silently. The flag is cleared before
            // sending, so a second tap during the network call cannot send another SMS.
            if (isCodeEnable) {
                isCodeEnable = false;
                // The countdown starts when the request is sent and runs to its end whatever the
                // response is.
                codeHandler.postDelayed(codeRunnable, 1000);
                SmsCodeRequestModel model = new SmsCodeRequestModel();
                model.vi_mobile = et_account.getText().toString().trim();
                SmsCodeRequest request = new SmsCodeRequest(model);
                showProgressDialog();
                request.setRequestHandler(new BaseRequest.RequestHandler() {
                    @Override
                    public void requestFinished(BaseRequest request) {
                        cancelProgressDialog();
                        // A failed request and a nonzero code both show the request's error
                        // message; only code 0 counts as sent.
                        if (Helpers.isRequestValid(request)) {
                            try {
                                if (request.getResponseObject().getInt("code") == 0) {
                                    showSafeToast("验证码已发送到您的手机");
                                } else {
                                    errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                                }
                            }catch (JSONException e) {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                            }catch (Exception e) {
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

    /**
     * 绑定账号
     */
    private void doBind() {
        // Checks run top to bottom and stop at the first failure, so the phone number is validated
        // before the code.
        if (Helpers.isEmpty(et_account.getText().toString().trim())) {
            showSafeToast("手机号码不能为空");
        } else if (et_account.getText().toString().trim().length() != 11) {
            showSafeToast("手机号码不正确");
        } else if (Helpers.isEmpty(et_code.getText().toString().trim())) {
            showSafeToast("验证码不能为空");
        } else {
            BindPhoneRequestModel model = new BindPhoneRequestModel();
            model.vi_mobile = et_account.getText().toString().trim();
            model.check_code = et_code.getText().toString().trim();
            model.openid = wechat1Bean.openid;
            model.nickname = wechat1Bean.nickname;
            model.sex = wechat1Bean.sex;
            BindPhoneRequest request = new BindPhoneRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            if (request.getResponseObject().getInt("code") == 0) {
                                // The data object becomes the logged-in UserBean. The comment and
                                // coupon screens load this same user_info_cache.sdf entry to get
                                // their token.
                                UserBean userBean = new Gson().fromJson(request.getResponseObject().getJSONObject("data").toString(), UserBean.class);
                                FileManager.saveObject(userBean, "user_info_cache.sdf", SDApplication.context);
                                showSafeToast("绑定成功");
                                Intent intent = new Intent(BindPhoneActivity.this, HomeActivity.class);
                                startActivity(intent);
                                // finish removes this screen from the back stack, so Back from
                                // HomeActivity does not return to binding.
                                finish();
                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                            }
                        }catch (JSONException e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                        }catch (Exception e) {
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
