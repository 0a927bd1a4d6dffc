/*
 * Registers a new account with a phone number, an SMS code and a password. Tapping the code link
 * checks the number, sends an SMS request and starts a one-second countdown on a Handler. The
 * isCodeEnable flag blocks repeat sends until the countdown ends, and codeCount holds the
 * remaining seconds. Tapping register checks all three inputs, sends the password as an MD5 hash,
 * and opens the login screen on success. onDestroy removes the pending countdown callback.
 */
package user.ermao.errand.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.RegisterRequest;
import user.ermao.errand.requests.SmsCodeRequest;
import user.ermao.errand.requests.model.RegisterRequestModel;
import user.ermao.errand.requests.model.SmsCodeRequestModel;
import user.ermao.errand.utils.Helpers;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_account;      //输入手机号码
    private EditText et_psd;            //输入密码
    private EditText et_code;           //输入验证码
    private TextView tv_code;            //获取验证码
    private Button btn_register;        //提交注册

    /**
     * False while a countdown is running. getCode sends no new request until the runnable sets it
     * back to true.
     */
    private boolean isCodeEnable = true;
    /**
     * Seconds still to show. The runnable counts it down and sets it back to 60 when the countdown
     * ends.
     */
    private int codeCount = 60;

    /**
     * 下面2行代码用于做倒计时效果
     */
    private Handler codeHandler = new Handler();

    /**
     * Each run shows the current count and schedules itself one second later, then decrements.
     * Trace: the label shows 60, 59 … 0, then codeCount becomes -1. The next run restores the
     * label, isCodeEnable and 60 without rescheduling, so the countdown takes about 62 seconds
     * from the tap.
     */
    private Runnable codeRunnable = new Runnable() {
        public void run() {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal, a pending tick would still fire after the activity is gone and
        // write to tv_code.
        codeHandler.removeCallbacks(codeRunnable);
    }

    /**
     * 初始化界面
     */
    public void initView() {

        et_account = (EditText) findViewById(R.id.et_account);
        et_psd = (EditText) findViewById(R.id.et_psd);
        et_code = (EditText) findViewById(R.id.et_code);
        tv_code = (TextView) findViewById(R.id.tv_code);
        tv_code.setOnClickListener(this);
        btn_register = (Button) findViewById(R.id.btn_register);
        btn_register.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                //提交注册
                register();
                break;
            case R.id.tv_code:
                //获取验证码
                getCode();
                break;
        }
    }

    private void getCode() {
        if (Helpers.isEmpty(et_account.getText().toString().trim())) {
            showSafeToast("手机号码不能为空");
        } else if (et_account.getText().toString().trim().length() != 11) {
            showSafeToast("手机号码不正确");
        } else if (isCodeEnable) {
            // The flag is cleared and the countdown started before the request goes out. The
            // button therefore stays locked for the full countdown even if sending the SMS fails.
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
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                showSafeToast("验证码已发送到您的手机");
                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                            }
                        } catch (JSONException e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    } else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(RegisterActivity.this);
        }
    }

    private void register() {
        if (Helpers.isEmpty(et_account.getText().toString().trim())) {
            showSafeToast("手机号码不能为空");
        } else if (et_account.getText().toString().trim().length() != 11) {
            showSafeToast("手机号码不正确");
        } else if (Helpers.isEmpty(et_code.getText().toString())) {
            showSafeToast("验证码不能为空");
        } else if (Helpers.isEmpty(et_psd.getText().toString())) {
            showSafeToast("密码不能为空");
        } else if (et_psd.getText().toString().trim().length() <= 12 && et_psd.getText().toString().trim().length() >= 8) {
            RegisterRequestModel model = new RegisterRequestModel();
            model.vi_mobile = et_account.getText().toString().trim();
            model.check_code = et_code.getText().toString().trim();
            // The hash is taken from the untrimmed text, although the length check above used the
            // trimmed text.
            model.vi_pwd = Helpers.getMD5(et_psd.getText().toString());
            RegisterRequest request = new RegisterRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                showSafeToast("注册成功，请登录");
                                Intent intent = new Intent(RegisterActivity.this,LoginActivity.class);
                                startActivity(intent);
                                // Finishing removes the registration screen from the back stack
                                // once LoginActivity is open.
                                finish();
                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                            e.printStackTrace();
                        }
                    } else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(RegisterActivity.this);
        } else {
            showSafeToast("密码长度为8到12位");
        }
    }

}
