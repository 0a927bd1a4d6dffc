/*
 * Shows one web page full-screen. onCreate builds a WebView in code, enables JavaScript and DOM
 * storage, keeps clicked links inside the view, and loads the intent's "linkUrl" extra. The back
 * key first walks the WebView's history. onDestroy destroys the WebView before the base class
 * tears down the activity.
 */
package user.ermao.errand.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页页面：显示 intent 中 "linkUrl" 指向的网页（服务时间、使用须知、关于我们等）
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;    //网页控件，代码创建，不用布局

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        //页面内的链接在本页面打开，不跳外部浏览器
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Returning true after loading the URL tells the WebView the navigation was
                // handled here, so no other app is asked to open it.
                return true;
            }
        });
        String linkUrl = getIntent().getStringExtra("linkUrl");
        // Without the extra nothing is loaded, and the page stays blank.
        if (linkUrl != null) {
            webView.loadUrl(linkUrl);
        }
    }

    @Override
    public void onBackPressed() {
        //网页能后退时先后退，否则关闭页面
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
