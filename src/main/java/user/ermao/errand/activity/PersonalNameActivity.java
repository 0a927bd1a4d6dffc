/*
 * Lets the user edit their nickname. initView pre-fills the field from the cached user. Confirming
 * sends the trimmed name to the server, and on success writes the plain trimmed text into the same
 * cache and closes the screen. PersonalActivity's onResume then reads the cache and shows the new
 * name.
 */
package user.ermao.errand.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.PersonalNameRequest;
import user.ermao.errand.requests.model.PersonalNameRequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

public class PersonalNameActivity extends BaseActivity implements View.OnClickListener {
    private Button btn_ok;
    private ImageView iv_back;
    private EditText et_name;
    /**
     * Loaded once in initView. modifyName does nothing while it is null, because the token comes
     * from it.
     */
    private UserBean userBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_name);
        initView();
    }

    public void initView() {
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        et_name = (EditText) findViewById(R.id.et_name);
        userBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (userBean != null)
            et_name.setText(userBean.vi_name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_ok:
            modifyName();
            break;
        case R.id.iv_back:
            onBackPressed();
            break;
        default:
            break;
        }
    }

    private void modifyName() {
        if (userBean != null) {
            // Whitespace-only input is rejected, because "  " trims to "" before the emptiness
            // check.
            if (Helpers.isEmpty(et_name.getText().toString().trim()))
                showSafeToast("昵称不能为空");
            else {
                PersonalNameRequestModel requestModel = new PersonalNameRequestModel();
                try {
                    // The server receives the trimmed text percent-encoded as UTF-8. The cache
                    // update below stores the plain trimmed text.
                    requestModel.vi_name = URLEncoder.encode(et_name.getText().toString().trim(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The token comes from the cache as read when the screen opened.
                requestModel.token = userBean.token;
                PersonalNameRequest request = new PersonalNameRequest(requestModel);
                showProgressDialog();
                request.setRequestHandler(new BaseRequest.RequestHandler() {

                    @Override
                    public void requestFinished(BaseRequest request) {
                        cancelProgressDialog();
                        if (Helpers.isRequestValid(request)) {
                            try {
                                int code = request.getResponseObject().getInt("code");
                                if (code == 0) {
                                    showSafeToast("昵称修改成功");
                                    // The text is read from the field again when the response
                                    // arrives, trimmed, and stored unencoded.
                                    userBean.vi_name = et_name.getText().toString().trim();
                                    FileManager.saveObject(userBean, "user_info_cache.sdf", SDApplication.context);
                                    // The screen closes only on success, so after any error the
                                    // typed name stays in the field and the user can retry.
                                    finish();
                                } else {
                                    errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                            request.getErrorStatusMessage());
                                }
                            } catch (Exception e) {
                                // A malformed response shows the error alert, and the screen
                                // stays open.
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                        request.getErrorStatusMessage());
                                e.printStackTrace();
                            }
                        } else {
                            // An invalid request also shows the alert and leaves the screen open.
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                    request.getErrorStatusMessage());
                        }
                    }
                });
                request.executeRequest(this);
            }
        }
    }
}
