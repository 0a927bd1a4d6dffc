/*
 * Collects a rating for the order named by the ot_number extra. It shows the runner's avatar and
 * name from intent extras, lets the user pick one to five whole stars with a matching text label,
 * offers the dialer for ot_rm_mobile, and submits the score with a text comment. The rating
 * listener keeps score and tv_comment in step. comment reads score at submit time together with
 * the token of the UserBean cached in user_info_cache.sdf. On a zero response code the screen
 * closes.
 */
package user.ermao.errand.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hedgehog.ratingbar.RatingBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xutils.image.ImageOptions;
import org.xutils.x;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.CommentOrderRequest;
import user.ermao.errand.requests.model.CommentOrderRequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

public class CommentActivity extends BaseActivity implements View.OnClickListener {
    private Button btn_ok;
    private ImageView iv_back;

    private ImageView iv_head;
    private ImageView iv_phone;
    private TextView tv_name;
    private TextView tv_comment;
    private EditText et_comment;
    private RatingBar ratingbar;

    private String ot_number;
    private String ot_rm_name;
    private String ot_rm_mobile;
    private String rm_img;
    /**
     * Star count sent with the comment. It starts at 3 and is overwritten by every rating change.
     */
    private int score;

    private ImageOptions options;
    /**
     * Loaded from the local cache in initView. It is null when no user is cached, and then
     * submitting does nothing.
     */
    private UserBean userBean;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        initView();
        initData();
    }

    /**
     * 初始化控件
     */
    public void initView() {
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

        iv_head = (ImageView) findViewById(R.id.iv_head);
        iv_phone = (ImageView) findViewById(R.id.iv_phone);
        iv_phone.setOnClickListener(this);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_comment = (TextView) findViewById(R.id.tv_comment);

        et_comment = (EditText) findViewById(R.id.et_comment);

        ratingbar = (RatingBar) findViewById(R.id.ratingbar);
        ratingbar.halfStar(false);//设置false不能使半星，true时可以使用半星
        ratingbar.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(float ratingCount) {
                // With half stars off the value is whole, so the cast keeps it exact; for example
                // 4.0 gives 4 and the label 非常满意. A value outside 1 to 5 still updates score but
                // leaves the label as it was.
                score = (int) ratingCount;
                switch (score) {
                    case 1:
                        tv_comment.setText("很差");
                        break;
                    case 2:
                        tv_comment.setText("一般");
                        break;
                    case 3:
                        tv_comment.setText("满意");
                        break;
                    case 4:
                        tv_comment.setText("非常满意");
                        break;
                    case 5:
                        tv_comment.setText("至臻完美");
                        break;
                }
            }
        });
        // Sets the default of three stars and copies it into score and the label by hand, so a
        // submit without touching the bar sends 3.
        ratingbar.setStar(3.0f);
        score = 3;
        tv_comment.setText("满意");

        this.userBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
    }

    /**
     * 初始化数据
     */
    public void initData() {
        ot_number = getIntent().getStringExtra("ot_number");
        ot_rm_name = getIntent().getStringExtra("ot_rm_name");
        ot_rm_mobile = getIntent().getStringExtra("ot_rm_mobile");
        rm_img = getIntent().getStringExtra("rm_img");

        // Builds circular, memory-cached image options with the default head as the failure image;
        // they are used only for the avatar below.
        options = new ImageOptions.Builder()
                //设置是否忽略gif图片
                .setIgnoreGif(false)
                //设置缩放模式
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setUseMemCache(true)
                //设置成圆形图片
                .setCircular(true)
                //设置加载失败时显示的图片
                .setFailureDrawableId(R.mipmap.head_default)
                .build();
        // rm_img is appended to a fixed host prefix, so it is treated as a path. A missing extra
        // concatenates as the text null.
        x.image().bind(iv_head, "https://api.service.example" + rm_img, options);
        tv_name.setText(ot_rm_name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_phone:
                // ACTION_DIAL only opens the dialer with the number filled in, and the user still
                // places the call.
                Intent intentS = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + ot_rm_mobile);
                intentS.setData(data);
                startActivity(intentS);
                break;
            case R.id.btn_ok:
                comment();
                break;
        }
    }

    private void comment() {
        // Without a cached user the tap does nothing: no request is sent and no message is shown.
        if (userBean != null) {
            CommentOrderRequestModel model = new CommentOrderRequestModel();
            model.token = userBean.token;
            model.ot_number = ot_number;
            model.score = score;
            try {
                // The text is percent-encoded as UTF-8 before sending; for example, a space
                // becomes + and 好 becomes %E5%A5%BD.
                model.content = URLEncoder.encode(et_comment.getText().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            CommentOrderRequest request = new CommentOrderRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            if (request.getResponseObject().getInt("code") == 0) {
                                showSafeToast("评价成功");
                                finish();
                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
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
