/*
 * Settings screen: each row opens a page, and the logout button signs the user out. Four rows open
 * WebViewActivity with a fixed page address, one opens ModifyPhonePreActivity, and one reuses
 * ForgetPsdActivity in modify mode. Logout sends the cached token to the server. When any reply
 * arrives, it deletes the cached user and restarts on LoginActivity in a new task.
 */
package user.ermao.errand.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.LogoutRequest;
import user.ermao.errand.requests.model.CommonRequestModel;
import user.ermao.errand.utils.FileManager;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_back;          //返回按钮
    private View view_modify_phone;     //修改手机号
    private View view_modify_psd;          //修改密码
    private View view_notice;            //使用须知
    private View view_qa;               //常见问题
    private View view_price_mode;        //价格模式
    private View view_about_us;         //关于我们，页面网页
    private Button btn_logout;          //退出登录按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        initData();
    }

    public void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        view_modify_phone = findViewById(R.id.view_modify_phone);
        view_modify_phone.setOnClickListener(this);
        view_modify_psd = findViewById(R.id.view_modify_psd);
        view_modify_psd.setOnClickListener(this);
        view_notice = findViewById(R.id.view_notice);
        view_notice.setOnClickListener(this);
        view_qa = findViewById(R.id.view_qa);
        view_qa.setOnClickListener(this);
        view_price_mode = findViewById(R.id.view_price_mode);
        view_price_mode.setOnClickListener(this);
        view_about_us = findViewById(R.id.view_about_us);
        view_about_us.setOnClickListener(this);
        btn_logout = (Button) findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);
    }

    /**
     * Empty, because the screen loads no data. It is still called from onCreate.
     */
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_logout:
                logout();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.view_about_us:
                Intent intentA = new Intent(this, WebViewActivity.class);
                intentA.putExtra("linkUrl", "https://api.errand.example/html/aboutus.html");
                startActivity(intentA);
                break;
            case R.id.view_modify_phone:
                Intent intentMp = new Intent(this, ModifyPhonePreActivity.class);
                startActivity(intentMp);
                break;
            case R.id.view_modify_psd:
                Intent intentMd = new Intent(this, ForgetPsdActivity.class);
                // ForgetPsdActivity is opened with an isModify extra set to true for the
                // change-password row.
                intentMd.putExtra("isModify", true);
                startActivity(intentMd);
                break;
            case R.id.view_notice:
                Intent intentN = new Intent(this, WebViewActivity.class);
                intentN.putExtra("linkUrl", "https://api.errand.example/html/useknowledge.html");
                startActivity(intentN);
                break;
            case R.id.view_price_mode:
                Intent intentM = new Intent(this, WebViewActivity.class);
                intentM.putExtra("linkUrl", "https://api.errand.example/html/standard.html");
                startActivity(intentM);
                break;
            case R.id.view_qa:
                Intent intentQ = new Intent(this, WebViewActivity.class);
                intentQ.putExtra("linkUrl", "https://api.errand.example/html/problem.html");
                startActivity(intentQ);
                break;
        }
    }

    /**
     * Logout needs the cached user's token. If no user is cached, tapping the button does nothing.
     */
    private void logout() {
        UserBean oldUserBean = (UserBean) FileManager.getObject(
                "user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            CommonRequestModel model = new CommonRequestModel();
            model.token = oldUserBean.token;
            LogoutRequest request = new LogoutRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    // The handler does not look at the reply, so the cached login is deleted
                    // whether or not the server accepted the logout.
                    FileManager.deleteObject(
                            "user_info_cache.sdf", SDApplication.context);
                    Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity below, so the back
                    // button cannot return to signed-in screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            });
            request.executeRequest(SettingActivity.this);
        }
    }
}
