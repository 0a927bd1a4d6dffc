/*
 * First step of changing the account phone number: the cached user's current number is filled in,
 * the user requests an SMS code, and the server checks the entered code against the cached token.
 * On success the server's data string is passed as temp_token to ModifyPhoneActivity, which
 * performs the actual change. The SMS request and its countdown work as in ModifyPhoneActivity,
 * with the same isCodeEnable gate and cancellation in onDestroy. Each request closes the progress
 * dialog first, then shows a toast or an error alert.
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
import user.ermao.errand.requests.CheckSmsCodeRequest;
import user.ermao.errand.requests.SmsCodeRequest;
import user.ermao.errand.requests.model.CheckSmsCodeRequestModel;
import user.ermao.errand.requests.model.SmsCodeRequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

public class ModifyPhonePreActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageView iv_back;
	private EditText et_account;
	private EditText et_code;
	private TextView tv_code;
	private Button btn_ok;
	
	private boolean isCodeEnable = true;
	private int codeCount = 60;
	
	/**
	 * Read once in initView; checkCode sends its token and does nothing when it is null.
	 */
	private UserBean oldUserBean;
	
	private Handler codeHandler = new Handler();
	private Runnable codeRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Runs once a second from the first tap: it shows 60 down to 0, and the run after 0
			// restores the label, re-enables requests and resets the counter.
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
		setContentView(R.layout.activity_modify_phone_pre);
		
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		codeHandler.removeCallbacks(codeRunnable);
	}
	
	public void initView() {
		et_account = (EditText) findViewById(R.id.et_account);
		et_code = (EditText) findViewById(R.id.et_code);
		
		tv_code = (TextView) findViewById(R.id.tv_code);
		tv_code.setOnClickListener(this);
		
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		
		// Pre-fills the number from the cached user so the code goes to the phone already on the
		// account.
		oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
		if (oldUserBean != null) {
			et_account.setText(oldUserBean.vi_mobile);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_code:
				//获取验证码
				getCode();
				break;
			case R.id.btn_ok:
				//下一步
				checkCode();
				break;
			case R.id.iv_back:
				//返回
				onBackPressed();
				break;
		}
	}
	
	//获取验证码
	private void getCode() {
		if (Helpers.isEmpty(et_account.getText().toString().trim())) {
			showSafeToast("手机号码不能为空");
		} else if (et_account.getText().toString().trim().length() != 11) {
			showSafeToast("手机号码不正确");
		} else {
			if (isCodeEnable) {
				isCodeEnable = false;
				// The countdown starts before the request goes out and is not stopped if the
				// request fails.
				codeHandler.postDelayed(codeRunnable, 1000);
				SmsCodeRequestModel model = new SmsCodeRequestModel();
				model.vi_mobile = et_account.getText().toString().trim();
				SmsCodeRequest smsCodeRequest = new SmsCodeRequest(model);
				showProgressDialog();
				smsCodeRequest.setRequestHandler(new BaseRequest.RequestHandler() {
					
					@Override
					public void requestFinished(BaseRequest request) {
						cancelProgressDialog();
						if (Helpers.isRequestValid(request)) {
							try {
								// A response code of 0 means the SMS was sent; anything else shows
								// the server's error message.
								if (request.getResponseObject().getInt("code") == 0) {
									showSafeToast("验证码已发送到您的手机");
								} else {
									errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
								}
								
							} catch (JSONException e) {
								errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
							} catch (Exception e) {
								// Exceptions other than JSONException are only printed, with no
								// message to the user.
								e.printStackTrace();
							}
						} else {
							errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
						}
					}
				});
				smsCodeRequest.executeRequest(this);
			}
		}
	}
	
	//校验验证码
	private void checkCode() {
		// Without a cached user, tapping the button does nothing, not even a toast.
		if (oldUserBean != null) {
			// Applies the same number checks as getCode, plus a non-blank code.
			if (Helpers.isEmpty(et_account.getText().toString().trim())) {
				showSafeToast("手机号码不能为空");
			} else if (et_account.getText().toString().trim().length() != 11) {
				showSafeToast("手机号码不正确");
			} else if (Helpers.isEmpty(et_code.getText().toString().trim())) {
				showSafeToast("验证码不能为空");
			} else {
				CheckSmsCodeRequestModel model = new CheckSmsCodeRequestModel();
				// The request carries only the token and the code; the number in et_account is
				// validated but not sent.
				model.token = oldUserBean.token;
				model.check_code = et_code.getText().toString().trim();
				CheckSmsCodeRequest checkSmsCodeRequest = new CheckSmsCodeRequest(model);
				showProgressDialog();
				checkSmsCodeRequest.setRequestHandler(new BaseRequest.RequestHandler() {
					
					@Override
					public void requestFinished(BaseRequest request) {
						cancelProgressDialog();
						if (Helpers.isRequestValid(request)) {
							try {
								if (request.getResponseObject().getInt("code") == 0) {
									// The "data" field is read as a string; if it is missing,
									// getString throws JSONException and the error alert is shown
									// instead.
									String temp_token = request.getResponseObject().getString("data");
									Intent intent = new Intent(ModifyPhonePreActivity.this, ModifyPhoneActivity.class);
									intent.putExtra("temp_token", temp_token);
									// This activity is not finished, so Back from the next screen
									// returns here.
									startActivity(intent);
								} else {
									errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
								}
								
							} catch (JSONException e) {
								errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
							} catch (Exception e) {
								// Exceptions other than JSONException are only printed, so the
								// user gets no feedback.
								e.printStackTrace();
							}
						} else {
							errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
						}
					}
				});
				checkSmsCodeRequest.executeRequest(this);
			}
		}
	}
}
