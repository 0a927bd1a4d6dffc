/*
 * Base for the app's activities. Each created activity is pushed onto SDApplication.activityStack,
 * and the progress, alert and toast helpers do nothing once the activity is finishing. errorAlert
 * shows a plain alert, except for the expired-token message, which starts a token refresh using
 * the cached refresh_token. A successful refresh rewrites the cached user. Codes 96, 97 and 99
 * delete the cache and restart the task at LoginActivity. Contact lookup and versionCode helpers
 * are also offered.
 */
package user.ermao.errand.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.google.gson.Gson;

import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.RefreshTokenRequest;
import user.ermao.errand.requests.RefreshTokenRequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;
import user.ermao.errand.utils.ToastUtils;

/**
 * Activity 基类
 */
public class BaseActivity extends Activity
 {
    /**
     * One dialog per activity, created lazily and reused by later calls.
     */
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pushed before the subclass's onCreate body runs, because subclasses call super.onCreate
        // first.
        SDApplication.activityStack.push(this);
    }

    //显示等待进度条
    public void showProgressDialog() {
        if(isLiving(this)) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            // The message is reset on every show, and the dialog can be cancelled with the back
            // key.
            progressDialog.setMessage("努力加载中");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    //取消等待进度条
    public void cancelProgressDialog() {
        if(isLiving(this)) {
            // Dismisses only a dialog that is currently showing, so an extra call does nothing.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * The texts come negative first, but the listeners come positive first; callers must keep that
     * order.
     */
    public void confirmAlert(String title,String msg,String negativeText,String positiveText,
                             DialogInterface.OnClickListener positiveListener,
                             DialogInterface.OnClickListener negativeListener){
        if(isLiving(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg)
                    .setTitle(title)
                    .setPositiveButton(positiveText, positiveListener)
                    .setNegativeButton(negativeText, negativeListener)
                    .setCancelable(false);
            builder.create().show();
        }
    }

    public void showSafeToast(final String msg){
        if(isLiving(this)) {
            // The main thread is detected by its name "main". Other threads post the toast to the
            // UI thread.
            if (Thread.currentThread().getName().equals("main")) {
                ToastUtils.showShortToast(SDApplication.context, msg);
            } else {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showShortToast(SDApplication.context, msg);
                    }
                });
            }
        }
    }

    //统一错误提示
    public void errorAlert(String title,String msg) {
        // A null or empty message shows nothing.
        if (isLiving(this) && !Helpers.isEmpty(msg)) {
            // Only an exact match of this text triggers the refresh, and then no alert is shown.
            if (msg.equals("令牌已过期")) {//判断是否需要刷新令牌
                refreshToken();//刷新令牌接口调用方法
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setMessage(msg).setTitle(title).setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            }
        }
    }

    /**
     * get phoneNumber
     * 1.获取 ContentResolver
     * 2.获取需要的Uri -uri
     *   a:read cantact "content://com.android.contacts/contacts"
     *   b:read phone   "content://com.android.contacts/data/phones"
     *
     * */
    public String[] getPhoneContacts(Uri uri) {
        // Index 0 holds the display name and index 1 the phone number.
        String[] contact = new String[2];
        //得到ContentResolver对象
        ContentResolver cr = this.getContentResolver();
        //取得电话本中开始一项的光标
        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            //取得联系人姓名
            int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract
                    .PhoneLookup.DISPLAY_NAME);
            // The name is read from the first row of the given uri.
            contact[0] = cursor.getString(nameFieldColumnIndex);
            //取得电话号码
            String ContactId = cursor.getString(cursor.getColumnIndex
                    (ContactsContract.Contacts._ID));
            // The number is looked up by the contact's _ID, and only the first match is kept.
            // contact[1] stays null if this query returns no cursor or no row.
            Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone
                            .CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                    new String[]{ContactId}, null);
            if (phone != null) {
                if (phone.moveToFirst()) {
                    contact[1] = phone.getString(phone.getColumnIndex
                            (ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                phone.close();
            }
            cursor.close();
        } else {
            // Returns null when the query yields no cursor.
            return null;
        }
        return contact;
    }

    /**
     * 得到本地ApK的版本号
     * @return int
     */
    public int getLocalVersion() {
        // Stays 0 if the package lookup throws NameNotFoundException.
        int localVersion = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            PackageInfo packageInfo = getApplicationContext().getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            localVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * 判断活动是否是活动的
     * @return boolean
     */
    public boolean isLiving(Activity activity) {
        // False for null or for an activity that is finishing.
        return (activity !=null && !activity.isFinishing());
    }

    /**
     * 进行接口的刷新令牌接口调用
     */
    private void refreshToken() {
        // Without a cached user, no refresh is attempted.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf",
                SDApplication.context);
        if (oldUserBean != null) {
            RefreshTokenRequestModel model=new RefreshTokenRequestModel();
            model.refresh_token=oldUserBean.refresh_token;
            RefreshTokenRequest request = new RefreshTokenRequest(model);
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    boolean requestValid = Helpers.isRequestValid(request);
                    try {
                        if (requestValid) {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {//刷新令牌成功
                                String data = request.getResponseObject().getString("data");
                                UserBean userBean = new Gson().fromJson(data, UserBean.class);
                                // The new bean keeps the old refresh_token, so the next refresh
                                // can still use it.
                                userBean.refresh_token=oldUserBean.refresh_token;
                                FileManager.saveObject(userBean, "user_info_cache.sdf", SDApplication.context);
                            }else if(code==96||code==97||code==99){//刷新令牌失败
                                FileManager.deleteObject("user_info_cache.sdf",
                                        SDApplication.context);//删除缓存
                                //切换到登陆界面
                                Intent intent = new Intent(BaseActivity.this.getApplicationContext(),
                                        LoginActivity.class);
                                // Together these flags make the login screen the only activity
                                // left in a new task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                BaseActivity.this.startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
            request.executeRequest(this);
        }
    }
}
