/*
 * Shows an advert page without a title bar. Tapping the image opens WebViewActivity on a fixed
 * link, and the close button finishes the page. On start it sends an encrypted OrderListRequest
 * with an empty CommonRequestModel and closes the page when that request fails.
 */
package user.ermao.errand.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import org.xutils.image.ImageOptions;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.OrderListRequest;
import user.ermao.errand.requests.model.CommonRequestModel;
import user.ermao.errand.utils.Helpers;

/**
 * 广告页
 */
public class AdvertActivity extends BaseActivity implements View.OnClickListener {
    public static boolean isHideAdvertIcon = false;

    private ImageView ad_image;
    private ImageView ad_image_close;
    private ImageOptions options;//设置加载图片

    private final String TAG = "AdvertActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_advert);
        initView();
        initData();
    }

    private void initView() {
        ad_image = (ImageView) findViewById(R.id.ad_image);
        ad_image.setOnClickListener(this);
        ad_image_close = (ImageView) findViewById(R.id.ad_image_close);
        ad_image_close.setOnClickListener(this);
    }

    private void initData() {
        // Rounded corners of radius 15, GIFs kept, and the whole image fitted to the view rather
        // than cropped to a square.
        options = new ImageOptions.Builder()
                .setIgnoreGif(false)//是否忽略gif格式的图片
                .setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                .setSquare(false)//true只显示正方形 false显示整个图片
                .setRadius(15)
                .build();
        getAdList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ad_image://点击广告图
                // The link is passed as the linkUrl extra, and this page stays on the back stack
                // beneath the web view.
                Intent intentI = new Intent(this, WebViewActivity.class);
                intentI.putExtra("linkUrl", "http://www.adpage.example/empt/m/business_recommend/toList");
                this.startActivity(intentI);
                break;
            case R.id.ad_image_close://点击关闭广告页
                finish();
                break;
        }
    }


    /**
     * 获取广告接口
     */
    public void getAdList() {
        CommonRequestModel mode = new CommonRequestModel();
        OrderListRequest request = new OrderListRequest(mode);
        // The request is sent with encryption enabled.
        request.setUseEncryption(true);
        request.setRequestHandler(new BaseRequest.RequestHandler() {
            @Override
            public void requestFinished(BaseRequest request) {
                if (Helpers.isRequestValid(request)) {
                    try {
                        // Success is judged by the request's error status code, not by a code
                        // field in the response body. A non-zero code shows the error and then
                        // closes the page.
                        int code = request.getErrorStatusCode();
                        if (code != 0) {//失败的情况
                            AdvertActivity.this.errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                    request.getErrorStatusMessage());
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        finish();
                    }
                } else {
                    // An invalid request also closes the page.
                    finish();
                    AdvertActivity.this.errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                            request.getErrorStatusMessage());
                }
            }
        });
        request.executeRequest(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
