/*
 * Second step of changing the account phone number: the user types a new number, requests an SMS
 * code for it, then submits the number, the code, the temp_token from the starting Intent and the
 * cached user's token. Tapping tv_code starts a one-second countdown on codeHandler that blocks
 * repeat code requests until it runs out, and onDestroy cancels it. A successful change deletes
 * the cached user file and restarts the app at LoginActivity on a fresh task. Each request reports
 * to an anonymous handler that closes the progress dialog first, then shows a toast or an error
 * alert.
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
import user.ermao.errand.requests.ModifyPhoneRequest;
import user.ermao.errand.requests.SmsCodeRequest;
import user.ermao.errand.requests.model.ModifyPhoneRequestModel;
import user.ermao.errand.requests.model.SmsCodeRequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

public class ModifyPhoneActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageView iv_back;
	private TextView tv_title;
	private EditText et_account;
	private EditText et_code;
	private TextView tv_code;
	private Button btn_ok;
	
	/**
	 * Gate shared by getCode and codeRunnable: cleared when a code is requested and set again only
	 * when the countdown ends.
	 */
	private boolean isCodeEnable = true;
	/**
	 * Seconds left, shown on tv_code; set back to 60 after each full countdown.
	 */
	private int codeCount = 60;
	
	private Handler codeHandler = new Handler();
	/**
	 * Each run shows the remaining seconds and reposts itself one second later until codeCount
	 * drops below zero. Started one second after a tap, it shows 60 down to 0, and the run after
	 * that restores the label and re-enables requests, so about 62 seconds pass before another
	 * code can be requested.
	 */
	private Runnable codeRunnable = new Runnable() {
		
		@Override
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
		setContentView(R.layout.activity_modify_phone);
		
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes any pending tick so the runnable does not update tv_code after the activity is
		// destroyed.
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
		tv_title = (TextView) findViewById(R.id.tv_title);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_code:
				//获取验证码
				getCode();
				break;
			case R.id.btn_ok:
				//换绑
				modifyPhone();
				break;
			case R.id.iv_back:
				//返回
				onBackPressed();
				break;
		}
	}
	
	//获取验证码
	private void getCode() {
		// A number must be non-blank and exactly 11 characters after trimming; only its length is
		// checked, not its digits.
		if (Helpers.isEmpty(et_account.getText().toString().trim())) {
			showSafeToast("手机号码不能为空");
		} else if (et_account.getText().toString().trim().length() != 11) {
			showSafeToast("手机号码不正确");
		} else {
			// Taps during a running countdown are ignored without any message.
			if (isCodeEnable) {
				isCodeEnable = false;
				// The countdown starts before the request is sent and keeps running whether or not
				// the request succeeds.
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
								// A response code of 0 means the SMS was sent; a missing or
								// non-integer code throws JSONException and leads to the error
								// alert.
								if (request.getResponseObject().getInt("code") == 0) {
									showSafeToast("验证码已发送到您的手机");
								} else {
									errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
								}
								
							} catch (JSONException e) {
								errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
							} catch (Exception e) {
								// Any other exception is only printed, so the user sees no
								// message.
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
	
	//换绑
	private void modifyPhone() {
		// Without a cached user there is no token to send, so the tap does nothing.
		UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
		if (oldUserBean != null) {
			ModifyPhoneRequestModel model = new ModifyPhoneRequestModel();
			// The number and code are sent as typed, with no local checks in this step.
			model.vi_mobile = et_account.getText().toString().trim();
			model.check_code = et_code.getText().toString().trim();
			// Set by ModifyPhonePreActivity from the server's reply to the code check on the old
			// number; null if this activity was started without that extra.
			model.temp_token = getIntent().getStringExtra("temp_token");
			model.token = oldUserBean.token;
			ModifyPhoneRequest modifyPhoneRequest = new ModifyPhoneRequest(model);
			showProgressDialog();
			modifyPhoneRequest.setRequestHandler(new BaseRequest.RequestHandler() {
				
				@Override
				public void requestFinished(BaseRequest request) {
					cancelProgressDialog();
					if (Helpers.isRequestValid(request)) {
						try {
							if (request.getResponseObject().getInt("code") == 0) {
								showSafeToast("修改手机号成功，请重新登录");
								// The cached user still holds the old number and token, so it is
								// removed and the user must log in again.
								FileManager.deleteObject("user_info_cache.sdf", SDApplication.context);
								Intent intent = new Intent(ModifyPhoneActivity.this, LoginActivity.class);
								// CLEAR_TASK together with NEW_TASK empties the back stack, so
								// Back cannot return to this or earlier screens; finish() then
								// closes this activity.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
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
			modifyPhoneRequest.executeRequest(this);
		}
	}
}
