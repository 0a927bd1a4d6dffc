/*
 * Lets a user set a new password by giving a phone number, an SMS verification code and the new
 * password. The same screen serves both forgotten and changed passwords: the "isModify" intent
 * extra switches the title and pre-fills the number from the cached user. Tapping tv_code checks
 * the number, sends an SMS code request and starts a countdown that blocks repeat sends through
 * isCodeEnable. btn_ok checks all fields and sends the phone, the code and the MD5 of the new
 * password. On success the cached user file is deleted and LoginActivity opens.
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

import org.json.JSONException;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.ModifyPsdRequest;
import user.ermao.errand.requests.SmsCodeRequest;
import user.ermao.errand.requests.model.ModifyPsdRequestModel;
import user.ermao.errand.requests.model.SmsCodeRequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

public class ForgetPsdActivity extends BaseActivity implements View.OnClickListener{
    private EditText et_account, et_code, et_psd;
    private TextView tv_code, tv_title;
    private Button btn_ok;
    private ImageView iv_back;

    /**
     * Gates getCode: it is cleared when a code request is sent and set true again only when the
     * countdown ends.
     */
    private boolean isCodeEnable = true;
    /**
     * The seconds shown on tv_code. It is reset to 60 when the countdown ends, so the next send
     * restarts the full wait.
     */
    private int codeCount = 60;
    private Handler codeHandler = new Handler();
    // Counts down the resend timer once per second, then re-enables the code button
    private Runnable codeRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: the first run comes 1 second after the tap and shows 60, then each second
            // shows one less down to 0. The next run sees -1 and restores the label. That makes
            // about 62 seconds from the tap until a new code can be requested.
            if (codeCount >= 0){
                tv_code.setText("（" + codeCount + "）秒");
                codeHandler.postDelayed(this, 1000);
                codeCount--;
                isCodeEnable = false;
            }else {
                tv_code.setText("获取验证码");
                isCodeEnable = true;
                codeCount = 60;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_psd);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending run so the countdown stops posting and stops touching tv_code once
        // the activity is destroyed.
        codeHandler.removeCallbacks(codeRunnable);
    }

    public void initView(){
        et_account = (EditText) findViewById(R.id.et_account);
        et_psd = (EditText) findViewById(R.id.et_psd);
        et_code = (EditText) findViewById(R.id.et_code);
        tv_code = (TextView) findViewById(R.id.tv_code);
        tv_code.setOnClickListener(this);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        // Defaults to false, so a launch without the extra gets the forgotten-password title.
        boolean isModify = getIntent().getBooleanExtra("isModify", false);
        if (isModify){
            tv_title.setText("修改密码");
            UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
            // With no cached user, the number field is left empty for the user to type.
            if (oldUserBean != null)
                et_account.setText(oldUserBean.vi_mobile);
        }else {
            tv_title.setText("忘记密码");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_ok:
                modifyPsd();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_code:
                getCode();
                break;
        }
    }

    private void getCode(){
        // The number must be non-empty and exactly 11 characters after trimming; no other format
        // is checked. For example, "1380000" fails with the wrong-number toast.
        if (Helpers.isEmpty(et_account.getText().toString().trim())){
            showSafeToast("手机号码不能为空");
        }else if (et_account.getText().toString().trim().length() != 11){
            showSafeToast("手机号码不正确");
        }else if (isCodeEnable){
            isCodeEnable = false;
            // The countdown starts before the request is sent and does not depend on the response,
            // so a failed send still blocks a resend until the timer ends.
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
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                        request.getErrorStatusMessage());
                            }
                        } catch (JSONException e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                    request.getErrorStatusMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(this);
        }
    }

    private void modifyPsd(){
        if (Helpers.isEmpty(et_account.getText().toString().trim())){
            showSafeToast("手机号码不能为空");
        }else if (et_account.getText().toString().trim().length() != 11){
            showSafeToast("手机号码不正确");
        }else if (Helpers.isEmpty(et_code.getText().toString().trim())){
            showSafeToast("验证码不能为空");
        }else if(Helpers.isEmpty(et_psd.getText().toString().trim())){
            showSafeToast("密码不能为空");
        }else if(et_psd.getText().toString().trim().length()<=12 && et_psd.getText().toString().trim().length()>=8){
            ModifyPsdRequestModel model = new ModifyPsdRequestModel();
            model.vi_mobile = et_account.getText().toString().trim();
            model.check_code = et_code.getText().toString().trim();
            // Only the hash from Helpers.getMD5 is put in the model, not the password text.
            model.vi_pwd = Helpers.getMD5(et_psd.getText().toString());
            ModifyPsdRequest request = new ModifyPsdRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                showSafeToast("修改密码成功，请登录");
                                // Deleting the cached user means screens that read
                                // user_info_cache.sdf find no user until the next login. For
                                // example, CouponPlanActivity would then send no request.
                                FileManager.deleteObject("user_info_cache.sdf",
                                        SDApplication.context);
                                Intent intent = new Intent(ForgetPsdActivity.this, LoginActivity.class);
                                startActivity(intent);
                                // Finishing here means pressing back on the login screen does not
                                // return to this form.
                                finish();
                            } else {
                                errorAlert(SDApplication.getAppContext()
                                                .getString(R.string.error_text),
                                        request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                    request.getErrorStatusMessage());
                            e.printStackTrace();
                        }
                    } else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(this);
        }else {
            showSafeToast("密码长度为8到12位");
        }
    }
}
