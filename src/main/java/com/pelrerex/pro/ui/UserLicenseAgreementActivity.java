/*
 * Shows a terms page in a WebView, with a loading animation and an error panel that has a refresh
 * button. The WebViewClient callbacks post delayed messages to the handler, which swaps between
 * the page, the loader and the error panel. loadErr is shared by the client callbacks and the
 * handler. A receiver for the "NETWORKCONNECTED" broadcast posts a message that brings the page
 * back and reloads it when the last load failed. The back key and the back icon step through
 * WebView history before finishing.
 */
package com.pelrerex.pro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.help.CreateLoadView;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.SleepUtil;

public class UserLicenseAgreementActivity extends BaseActivity {
    
    private String TAG = UserLicenseAgreementActivity.class.getSimpleName();
    
    private static final String URL_USER_LICENSE_ZH = "/terms/zhTerms.html";
    
    private static final String URL_USER_LICENSE_EN = "/terms/enTerms.html";
    
    private static final String URL_USER_LICENSE = "/terms/index.html?lang=";
    
    private WebView webView;
    
    private ImageView ivBack;
    
    private LinearLayout linelayout_webui_title_bar;
    
    private TextView title;
    
    private View content;
    
    private CreateLoadView loadView;
    
    private LinearLayout ll_loadingReport;
    
    private Button btn_refresh;
    
    private String from;
    
    private Intent mSourceIntent;
    
    String url = "";
    
    private NetConnectReceiver netConnectReceiver;
    
    /**
     * Set false at each page start and true on an error; it stops onPageFinished from hiding the
     * loader after a failure, and it makes message 1000 reload only a failed page.
     */
    private boolean loadErr = false;
    
    private WebViewClient webViewClient = new WebViewClient() {
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each load, including a reload or a followed link, restarts the animation and clears
            // the error flag for the new attempt.
            loadView.anim_creatLoad(true, null);
            loadErr = false;
            LogCustom.e(TAG, "----onPageStarted----:" + url);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!loadErr)
                handler.sendEmptyMessageDelayed(1001, 200);
            LogCustom.e(TAG, "----onPageFinished----:" + url);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The loader is removed at once, and the error panel appears 200 ms later through
            // message 1002.
            loadView.view_creatLoad(false);
            loadErr = true;
            handler.sendEmptyMessageDelayed(1002, 200);
            LogCustom.e(TAG, "----onReceivedError----:" + errorCode + ",url:" + failingUrl);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogCustom.e(TAG, "----shouldOverride----:" + url);
            // Every link is loaded in this same WebView, so it joins the history that
            // finishActivity walks back through; returning true tells the WebView the app has
            // handled the URL.
            view.loadUrl(url);
            return true;
        }
        
    };
    
    /**
     * Message codes: 1000 means the network is back, 1001 means the page finished without error,
     * and 1002 means the load failed. The handler is built without a Looper, so it runs on the
     * thread that creates the activity.
     */
    Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    ll_loadingReport.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    // When the network comes back, the page is shown again, but it is reloaded
                    // only if the last load had failed.
                    if (loadErr) {
                        webView.reload();
                    }
                    break;
                case 1001:
                    loadView.anim_creatLoad(false, null);
                    break;
                case 1002:
                    // The title bar is forced visible with the error panel so the back icon stays
                    // reachable.
                    linelayout_webui_title_bar.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    ll_loadingReport.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userlicenseagreement);
        // The receiver is registered before the views are found. Any message it posts is handled
        // only after onCreate returns, when the views are ready.
        initReceiver();
        findView();
        initListener();
        initUI();
    }
    
    @Override
    public void findView() {
        linelayout_webui_title_bar = (LinearLayout) findViewById(R.id.linelayout_webui_title_bar);
        ivBack = (ImageView) findViewById(R.id.iv_left_webview);
        title = (TextView) findViewById(R.id.tv_title);
        content = (View) findViewById(R.id.ll_content);
        ll_loadingReport = (LinearLayout) findViewById(R.id.ll_loadingReport);
        btn_refresh = (Button) findViewById(R.id.btn_refresh);
        webView = (WebView) findViewById(R.id.webView);
    }
    
    @Override
    public void initListener() {
        ivBack.setOnClickListener(this);
        btn_refresh.setOnClickListener(this);
    }
    
    @Override
    public void initUI() {
        title.setText(R.string.user_license_agreement);
        loadView = new CreateLoadView(content, this);
        loadView.setText(getString(R.string.webview_load), getString(R.string.webview_loaderr));
        
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 设置支持JavaScript
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 支持js打开新窗口
        webSettings.setBuiltInZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);// 使用默认的缓存机制
        webSettings.setDomStorageEnabled(true);// 设置开启DOM本地存取功能
        // A color of 0 is fully transparent, so the layout behind the WebView shows through.
        webView.setBackgroundColor(0); // 设置背景色
        webView.setWebViewClient(webViewClient);
        String language = SleepUtil.getDefaultLanguage();
        
        // For a language value of "en", this gives HTML5_Web +
        // "/terms/index.html?lang=en&plat=android".
        String url = WebUrlConfig.HTML5_Web + URL_USER_LICENSE + language+"&plat=android";
        webView.loadUrl(url);
    }
    
    @Override
    public void onSleepClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_webview:
                finishActivity();
                break;
            case R.id.btn_refresh:
                // Refresh hides the error panel before reloading; onPageStarted then clears
                // loadErr and shows the loader again.
                ll_loadingReport.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.reload();
                break;
        }
    }
    
    @Override
    protected void onDestroy() {
        LogCustom.e(TAG, "----onDestroy-------------");
        // Pending messages are dropped first, so no delayed case can touch the WebView after it is
        // destroyed and set to null.
        handler.removeCallbacksAndMessages(null);
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        // This matches the registerReceiver call in initReceiver.
        unregisterReceiver(netConnectReceiver);
        super.onDestroy();
    }
    
    private void initReceiver() {
        IntentFilter counterActionFilter = new IntentFilter();
        counterActionFilter.addAction("NETWORKCONNECTED");
        netConnectReceiver = new NetConnectReceiver();
        registerReceiver(netConnectReceiver, counterActionFilter);
    }
    
    /**
     * The hardware back key takes the same path as the back icon and is always reported as
     * handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: // 返回键
                finishActivity();
                return true; // 已处理
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void finishActivity() {
        // Going back in page history takes priority; the activity finishes only when the WebView
        // has no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
            // This needs GlobalInfo.userInfo to be set, because its userId is passed to the
            // application object after finishing.
            SleepApplication.getInstance().setCurrentUserMemberID(GlobalInfo.userInfo.userId);
        }
    }
    
    public class NetConnectReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extra is missing, the network counts as disconnected. Code 999 has no case in
            // the handler, so only a connected broadcast changes the UI.
            boolean connected = intent.getBooleanExtra("connectedInfos", false);
            LogCustom.e(TAG, "----onReceive----:connected" + connected);
            Message msg = new Message();
            if (connected) {
                msg.what = 1000;
            } else {
                msg.what = 999;
            }
            handler.sendMessage(msg);
        }
    }
    
}
