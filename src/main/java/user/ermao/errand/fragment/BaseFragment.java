/*
 * Base Fragment that subclasses extend to share dialog, toast, dp-to-px and contact-reading
 * helpers. One ProgressDialog is created lazily and reused across showProgressDialog and
 * cancelProgressDialog. The single-message errorAlert also checks for an expired token: the
 * message "令牌已过期" starts a silent refresh instead of showing a dialog. The refresh posts the
 * cached refresh token, saves the new UserBean back to user_info_cache.sdf on code 0, and on codes
 * 96, 97 or 99 clears that cache and restarts at LoginActivity. Most helpers call getActivity(),
 * so they need the fragment to be attached.
 */
package user.ermao.errand.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.Gson;

import user.ermao.errand.SDApplication;
import user.ermao.errand.activity.LoginActivity;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.RefreshTokenRequest;
import user.ermao.errand.requests.RefreshTokenRequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;
import user.ermao.errand.utils.ToastUtils;

/**
 * Fragment的基类,用于扩展Fragment 处理一些通用的功能
 */
public class BaseFragment extends Fragment {
    /**
     * Null until the first showProgressDialog; after that the same instance is reused, and
     * cancelProgressDialog checks for null.
     */
    private ProgressDialog progressDialog;

    /**
     * Runs on each resume, so the resize mode is reapplied to the Activity's window whenever this
     * fragment returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        //弹出键盘时调整布局大小
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 弹出正在加载对话框
     */
    public void showProgressDialog() {
        // Builds the dialog only once; later calls reuse it and only reset its message and
        // cancelability.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        progressDialog.setMessage("努力加载中");
        // Cancelable, so the back key can close it before cancelProgressDialog is called.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * 取消正在加载对话框
     */
    public void cancelProgressDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * 主要是增加了判断是不是主线程
     *
     * @param msg 提示内容
     */
    public void showSafeToast(final String msg) {
        // Detects the UI thread by its name "main"; any other thread posts the toast to the
        // Activity's UI thread, which needs the fragment attached. The toast itself uses the
        // application context.
        if (Thread.currentThread().getName().equals("main")) {
            ToastUtils.showShortToast(SDApplication.context, msg);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showShortToast(SDApplication.context, msg);
                }
            });
        }
    }

    /**
     * 对话框带有取消和确定按钮
     *
     * @param title           标题
     * @param msg             提示内容
     * @param negativeText    取消按钮文字
     * @param positiveText    确定按钮文字
     * @param positiveListener 确定按钮监听
     * @param negativeListener 取消按钮监听
     */
    public void confirmAlert(String title, String msg, String negativeText, String positiveText,
                             DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // Not cancelable, so the user must press one of the two buttons; a null listener just
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg).setTitle(title)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setCancelable(false);

        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * 弹出错误信息对话框
     *
     * @param title 弹框标题
     * @param msg   提示内容
     */
    public void errorAlert(String title, String msg) {

        // A message that Helpers.isEmpty rejects produces no dialog at all.
        if(!Helpers.isEmpty(msg)) {
            // This exact message is taken as an expired token: no dialog appears and refreshToken
            // runs instead.
            if(msg.equals("令牌已过期")) {
                // 刷新令牌
                refreshToken();
            }else {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(msg).setTitle(title)
                        .setPositiveButton(android.R.string.ok, null);

                AlertDialog ad = builder.create();
                ad.show();
            }
        }

    }


    /**
     * 弹出错误信息对话框
     *
     * @param title              弹框标题
     * @param msg                提示内容
     * @param positiveButtonText 确定按钮文字
     * @param negativeButtontext 取消按钮文字
     * @param positiveListener   确定按钮监听
     * @param negativeListener   取消按钮监听
     */
    public void errorAlert(String title, String msg,
                           @Nullable String positiveButtonText, @Nullable String negativeButtontext,
                           @Nullable DialogInterface.OnClickListener positiveListener, @Nullable DialogInterface.OnClickListener negativeListener) {
        // Unlike the two-argument version, this one always shows a dialog, even for an empty msg,
        // and does no token handling.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder = builder
                .setMessage(msg)
                .setTitle(title)
                .setIcon(android.R.drawable.stat_notify_error);

        // Empty button text falls back to the system OK or Cancel label; the given listener is
        // attached either way.
        if (!Helpers.isEmpty(positiveButtonText)) {
            builder = builder.setPositiveButton(positiveButtonText, positiveListener);
        } else {
            builder = builder.setPositiveButton(android.R.string.ok, positiveListener);
        }

        if (!Helpers.isEmpty(negativeButtontext)) {
            builder = builder.setNegativeButton(negativeButtontext, negativeListener);
        } else {
            builder = builder.setNegativeButton(android.R.string.cancel, negativeListener);
        }
        AlertDialog ad = builder.create();
        ad.show();
    }


    /**
     * 把dp转化为px （根据手机的分辨率）
     *
     * @param dpValue dp值
     * @return px值
     */
    public int dp2px(float dpValue) {
        // Example: 16 dp at density 2.75 gives 16 × 2.75 + 0.5 = 44.5, which the cast cuts to 44;
        // the +0.5 rounds positive values to the nearest pixel.
        final float scale = getActivity().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * 读取联系人,返回联系人和对应的手机号
     *
     * @return 返回姓名和电话
     */
    public String[] getPhoneContacts(Uri uri) {
        // Index 0 holds the name, index 1 the first phone number. Returns null only when the
        // contact query gives no cursor; the number stays null when the phone query gives no
        // cursor or no row.
        String[] contact = new String[2];
        //得到ContentResolver对象
        ContentResolver cr = getActivity().getContentResolver();
        //取得电话本中开始一项的光标
        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor != null) {
            // Only the first row of the picked contact is read.
            cursor.moveToFirst();
            //取得联系人姓名
            int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            contact[0] = cursor.getString(nameFieldColumnIndex);
            //取得电话号码
            String ContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // Selects phone rows by CONTACT_ID; when several exist, only the first number is
            // returned.
            Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + ContactId, null, null);
            if (phone != null) {
                if (phone.moveToFirst()) {
                    contact[1] = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                // Each cursor is closed here once its value has been read.
                phone.close();
            }
            cursor.close();
        } else {
            return null;
        }
        return contact;
    }


    /**
     * 刷新令牌
     */
    private void refreshToken() {
        // Refreshing needs the cached user; without a cache entry nothing happens and no message
        // is shown.
        final UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if(oldUserBean != null){
            RefreshTokenRequestModel model = new RefreshTokenRequestModel();
            model.refresh_token = oldUserBean.refresh_token;
            RefreshTokenRequest request = new RefreshTokenRequest(model);
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {

                    boolean requestValid = Helpers.isRequestValid(request);
                    // Any exception while reading the response is caught and ignored, and an
                    // invalid request leads to no action.
                    try{
                        if(requestValid){
                            // Only codes 0, 96, 97 and 99 lead to any action; every other code
                            // leaves the cache unchanged.
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                String data = request.getResponseObject().getString("data");
                                UserBean userBean = new Gson().fromJson(data, UserBean.class);
                                // The response data replaces the cached user, but refresh_token is
                                // carried over from the old cached copy, so the next refresh sends
                                // the same value.
                                userBean.refresh_token = oldUserBean.refresh_token;
                                // 需要加入这个缓存数据到文件
                                FileManager.saveObject(userBean, "user_info_cache.sdf", SDApplication.context);

                            }

                            // 返回96、97、99时清除缓存并跳转到登录界面
                            else if (code == 96 || code == 97 || code == 99) {
                                // 清除缓存数据
                                FileManager.deleteObject("user_info_cache.sdf", SDApplication.context);

                                // 跳转到登录界面
                                Intent intent = new Intent(getActivity().getApplicationContext(),
                                        LoginActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the current task, so
                                // LoginActivity becomes its only screen and back does not return
                                // to the old screens.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }
                    }catch (Exception e){

                    }
                }
            });
            // The handler set above is called when this request finishes.
            request.executeRequest(getActivity());

        }
    }
}
