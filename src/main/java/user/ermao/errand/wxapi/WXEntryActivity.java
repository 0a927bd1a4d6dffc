/*
 * Receives the result that the WeChat SDK hands back after the app asks WeChat for a login or a
 * share, and acts on it. onCreate passes the launching intent to the SDK, which calls onResp.
 * onResp uses the error code and the response type to pick a path. Cancelled or denied responses
 * show a toast and close at once. A successful login sends the auth code to the server through
 * doLogin. A successful share asks for a coupon through getCoupon. Both of those close the
 * activity from their request callbacks.
 */
package user.ermao.errand.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.activity.BaseActivity;
import user.ermao.errand.activity.BindPhoneActivity;
import user.ermao.errand.activity.HomeActivity;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.bean.Wechat1Bean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.CouponSahreRequest;
import user.ermao.errand.requests.LoginWechatRequest;
import user.ermao.errand.requests.model.CommonRequestModel;
import user.ermao.errand.requests.model.LoginWechatRequestModel;
import user.ermao.errand.utils.Constants;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * Log tag for the response and error-code messages written in onResp.
     */
    private static final String TAG = "WXEntryActivity";

    private IWXAPI api;
    /**
     * Compared against baseResp.getType() to tell a login response from a share response; other
     * type values get no type-specific handling.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1; 
    private static final int RETURN_MSG_TYPE_SHARE = 2;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API object must be created with the same app id used when the request was sent, so
        // that handleIntent can read WeChat's reply from the intent.
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
        // handleIntent parses the intent and calls back into this activity, normally through
        // onResp, on the same call.
        api.handleIntent(getIntent(), this);
    }

    /**
     * Incoming requests from WeChat need no handling here, so the callback does nothing.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i(TAG, "onResp:------>");
        Log.i(TAG, "error_code:---->" + baseResp.errCode);
        int type = baseResp.getType();
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                showSafeToast("拒绝授权微信登录");
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // Starts empty so that a cancelled response whose type is neither login nor share
                // shows an empty toast.
                String text = "";
                if(type == RETURN_MSG_TYPE_LOGIN){
                    text = "取消了微信登录";
                }else if(type == RETURN_MSG_TYPE_SHARE){
                    text = "取消了微信分享";
                }
                showSafeToast(text);
                finish();
                break;
            // The user approved the login or completed the share.
            case BaseResp.ErrCode.ERR_OK:
                // Only the success branch leaves the activity open, because doLogin or getCoupon
                // calls finish once its request completes.
                if(type == RETURN_MSG_TYPE_LOGIN) {
                    //用户同意
                    String code = ((SendAuth.Resp) baseResp).code;
                    Log.i(TAG, "code:------> received");
                    doLogin(code);
                }else if(type == RETURN_MSG_TYPE_SHARE){
                    getCoupon();
                }
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Sends the auth code to the server and shows a progress dialog until requestFinished runs.
     * The activity is closed only when the reply has code 0 and is parsed without error. On any
     * other outcome an error alert is shown and the activity stays open.
     */
    private void doLogin(String code) {

        LoginWechatRequestModel loginRequestModel = new LoginWechatRequestModel();
        loginRequestModel.code = code;
        LoginWechatRequest request = new LoginWechatRequest(loginRequestModel);
        showProgressDialog();
        request.setRequestHandler(new BaseRequest.RequestHandler() {
            @Override
            public void requestFinished(BaseRequest request) {
                cancelProgressDialog();
                if (Helpers.isRequestValid(request)) {
                    try {
                        // getInt throws when "code" is missing, and the catch below turns that
                        // into the same error alert. A null "data" object also ends there, through
                        // the exception thrown by json.optString.
                        if (request.getResponseObject().getInt("code") == 0) {
                            JSONObject json = request.getResponseObject().optJSONObject("data");
                            String result_code = json.optString("result_code");
                            // A result_code of "0" means an account already exists, so the user is
                            // sent home. "1" means a phone number must be bound first. Any other
                            // value starts no screen but still reaches finish.
                            if(result_code.equals("0")){
                                //微信快速登陆成功
                                UserBean userBean = new UserBean();
                                userBean.refresh_token = json.optString("refresh_token");
                                userBean.token = json.optString("token");
                                userBean.vi_id = json.optString("vi_id");
                                userBean.vi_img = json.optString("vi_img");
                                userBean.vi_last_money = json.optString("vi_last_money");
                                userBean.vi_mobile = json.optString("vi_mobile");
                                userBean.vi_name = json.optString("vi_name");
                                userBean.vi_sex = json.optInt("vi_sex");
                                userBean.vl_name = json.optString("vl_name");
                                // The user is cached under this file name, and getCoupon reads the
                                // same file name back for the token.
                                FileManager.saveObject(userBean,"user_info_cache.sdf", SDApplication.context);

                                Intent intent = new Intent(WXEntryActivity.this,HomeActivity.class);
                                startActivity(intent);
                            }else if(result_code.equals("1")){
                                //需要绑定手机号
                                Wechat1Bean wechat1Bean = new Wechat1Bean();
                                wechat1Bean.headimgurl = json.optString("headimgurl");
                                wechat1Bean.nickname = json.optString("nickname");
                                wechat1Bean.openid = json.optString("openid");
                                wechat1Bean.sex = json.optString("sex");

                                Intent intent = new Intent(WXEntryActivity.this,BindPhoneActivity.class);
                                Bundle bundle = new Bundle();
                                // BindPhoneActivity reads the WeChat profile back from the bundle
                                // under the key "userBean", even though the object is a
                                // Wechat1Bean.
                                bundle.putSerializable("userBean",wechat1Bean);
                                intent.putExtras(bundle);
                                startActivity(intent);

                            }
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
        request.executeRequest(WXEntryActivity.this);
    }
    /**
     * Sends the cached token to the share-reward endpoint once a share succeeds.
     */
    private void getCoupon() {
        // The share reward uses the token cached at login; with no cached user, no request is
        // sent and the activity closes.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if(oldUserBean != null) {
            CommonRequestModel couponSahreRequestModel = new CommonRequestModel();
            couponSahreRequestModel.token = oldUserBean.token;
            CouponSahreRequest request = new CouponSahreRequest(couponSahreRequestModel);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            // Only code 0 shows the coupon toast. A rejected, invalid or
                            // unparseable reply still shows the share-succeeded message, because
                            // the share itself already worked.
                            if (request.getResponseObject().getInt("code") == 0) {
                                showSafeToast("恭喜你，获得优惠券一张，进入我的优惠券查看金额");
                            }else {
                                showSafeToast("微信分享成功");
                            }
                        } catch (Exception e) {
                            showSafeToast("微信分享成功");

                        }
                    } else {
                        showSafeToast("微信分享成功");
                    }
                    // Runs on every callback outcome, so the activity always closes after the
                    // reward request returns.
                    finish();
                }

            });
            request.executeRequest(WXEntryActivity.this);
        } else {
            finish();
        }
    }
}
