/*
 * Hosts a full-screen WebView that loads a URL passed as JSON in the "info" intent extra, turning
 * leading-slash paths into file URLs under the local HTML package directory. onCreate reads the
 * extra, sets up the title bar, builds and configures the WebView, then posts the page load to the
 * main thread. Pages from the local package get the bridge script injected when they finish
 * loading. Their custom-scheme navigations become a queue fetch whose JSON is handed to
 * WebCallAppModule. Lifecycle callbacks are forwarded to that module, and the back key combines
 * history navigation, a two-press exit and a login-loop prompt.
 */
package com.jallaza.bridge;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.webkit.WebViewAssetLoader;

import com.jallaza.base.BaseActivity;
import com.jallaza.html.Update;
import com.jallaza.tool.Constants;
import com.jallaza.tool.FLog;
import com.belvetec.ang.R;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内置浏览器
 */
public class ExplorerActivity extends BaseActivity {

    private static String TAG = "ExplorerActivity";

    /**
     * Set in onStart and never cleared, so once the activity has started every onResume reports
     * onShow to the page.
     */
    private boolean isStart = false;
    private WebCallAppModule bridgeModule;

    private TextView titleTV;
    private LinearLayout backLayout;


    /**
     * Resolved target from the intent; stays null when the extra is missing or is not JSON, and is
     * an empty string when the JSON has no url key.
     */
    private String url;
    /**
     * Read from the same JSON and false by default; it must be known before setContentView because
     * setNavbar may request FEATURE_NO_TITLE.
     */
    private boolean hideNavBar;
    public WebView webView;

    protected FrameLayout containerLay;

    /**
     * Bound to the main looper, so work posted from other threads, such as the page load in
     * onCreate, runs on the UI thread that WebView calls need.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private static final int BACK_PRESS_INTERVAL = 2000; // 2秒内连续按两次返回键退出
    /**
     * Passed to BrowserTools.checkOpenApiUrl with each navigation URL to recognise bridge signals
     * sent by the page.
     */
    private static final String CUSTOM_PROTOCOL_SCHEME = "wvjbscheme";
    /**
     * Zero at start, so the first back press can never fall inside the exit interval.
     */
    private long lastBackPressTime = 0;
    /**
     * URL of the page left by the last back-key goBack, used by wouldCauseLoop to spot a back
     * press that would bounce into a login redirect.
     */
    private String lastUrl = "";
    /**
     * Last queue JSON fetched from the page, kept so onRequestPermissionsResult can dispatch it
     * again once the save-picture permission is granted.
     */
    private String bridgeMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        parseInfo(); // 解析
        // Order matters: parseInfo must run first so hideNavBar is known, and setNavbar must run
        // before setContentView because a window feature can only be requested before content is
        // added.
        setNavbar(); // 设置导航方式
        setContentView(R.layout.explorer); // 设置布局
        initView(); // 初始化布局

        // Built after initView so the module holds the WebView created there; if WebView creation
        // failed it receives null.
        bridgeModule = new WebCallAppModule(context, webView);
        FLog.v(context, TAG, "--onCreate--ExplorerActivity--");
        initWebSettings(); // 初始化
        removeSearchBox(); // 移除系统注入的 JS 接口
        // Posting from a throwaway thread back to the main handler defers loadPage to a later
        // main-thread message, after onCreate has returned; the load itself still runs on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadPage();
                    }
                });
            }
        }).start();

    }

    /**
     * A missing or empty extra returns early, and malformed JSON only prints the stack trace; in
     * both cases url stays null and hideNavBar stays false.
     */
    private void parseInfo() {
        String info = getIntent().getStringExtra("info");
        if (TextUtils.isEmpty(info)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(info);
            url = completeUrl(json.optString("url"));
            hideNavBar = json.optBoolean("hideNavBar");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置导航栏
     */
    private void setNavbar() {
        if (hideNavBar) {
            requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏导航栏
            return;
        }
        // titleTV and backLayout stay null when the bar is hidden or there is no action bar, which
        // setTitle tolerates.
        ActionBar navbar = getActionBar();
        if (navbar != null) {
            navbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View v = LayoutInflater.from(context).inflate(R.layout.actionbar, null);
            titleTV = v.findViewById(R.id.action_bar_title);
            backLayout = v.findViewById(R.id.action_bar_back);
            // The back button finishes the activity directly, without walking the web history that
            // onKeyDown uses.
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.finish();
                }
            });

            navbar.setCustomView(v, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT
            ));
        }
    }

    /**
     * Fed by onReceivedTitle with each page's title.
     */
    private void setTitle(String title) {
        if (titleTV != null) {
            titleTV.setText(title);
        }
    }

    private String completeUrl(String url) {
        if (url.startsWith("/")) {
            StringBuffer strBuffer = new StringBuffer();
            strBuffer.append("file://");
            strBuffer.append(Update.getInstance(getApplicationContext()).getHtmlFilePath());
            strBuffer.append(url);
            url = strBuffer.toString();
        }
        return url;
    }

    @Override
    protected void onDestroy() {
        // The view is detached from its container before destroy, and the field is nulled so
        // loadPage and onKeyDown see no WebView afterwards.
        if (webView != null) {
            webView.removeAllViews();

            if (null != containerLay && -1 < containerLay.indexOfChild(webView)) {
                containerLay.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * 显示 WebView 错误，提示安装或更新
     */
    private void showWebViewError() {
        // Back and outside touches do not dismiss the dialog; confirm opens the WebView package's
        // store listing, falling back to a web page when no store app handles the intent.
        new AlertDialog.Builder(this)
            .setTitle(R.string.title_tip)
            .setMessage(R.string.dialog_web_uninstall)
            .setCancelable(false)
            .setPositiveButton(R.string.tasker_setting_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 引导用户去 Play Store 更新 WebView
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.google.android.webview"));
                        intent.setPackage("com.android.vending");
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // 如果没有 Play Store，尝试使用浏览器打开
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
                        startActivity(intent);
                    }
                }
            })
            .show();
    }

    protected void initView() {
        BrowserTools.startHardwareAccelerated(this);
        // Constructing a WebView can throw when the system WebView provider is unavailable, so any
        // Throwable is caught; webView then stays null, the dialog is shown and the container is
        // left empty.
        try {
            webView = new WebView(this);
        } catch (Throwable e) {
            FLog.v(context, TAG, "WebView 初始化失败: " + e.getMessage());
            showWebViewError();
            return;
        }
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        containerLay = findViewById(R.id.container);
        containerLay.addView(webView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    /**
     * Runs from the handler posted in onCreate and does nothing if WebView creation failed.
     */
    private void loadPage() {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    protected void initWebSettings() {
        if (webView == null) {
            return;
        }

        WebSettings webSetting = webView.getSettings();

        webSetting.setJavaScriptEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setAllowContentAccess(true);


        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler("/res/", new WebViewAssetLoader.ResourcesPathHandler(this))
                .build();

        webSetting.setBuiltInZoomControls(false);
        webSetting.setSupportZoom(false); // 启用或禁止WebView缩放功能

        webSetting.setDomStorageEnabled(true);
        // Applied before any page loads, so every request carries the adjusted user agent.
        BrowserTools.addUserAgent(context, webSetting);

        webView.requestFocus();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bridge script is injected only into local package pages, and again after
                // every finished load, because each navigation starts a fresh JavaScript context.
                if (isAppPage(url)) {
                    view.loadUrl("javascript:" + BrowserTools.loadBridgejs(context));
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(final WebView webView, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(webView, handler, error);
            }

            //重定向
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
                // 这里的 "wvjbscheme" 相当于一个请求头
                if (BrowserTools.checkOpenApiUrl(request.getUrl().toString(), CUSTOM_PROTOCOL_SCHEME) && isAppPage(view.getUrl())) {
                    // Reached only when the URL matches the custom scheme and the current page is
                    // a package page; the queue JSON arrives asynchronously on the main thread and
                    // is stored in bridgeMsg before dispatch.
                    try {
                        webView.evaluateJavascript("WebViewJavascriptBridge._fetchQueue();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String msg) {
                                bridgeMsg = msg;
                                bridgeModule.callApp(bridgeMsg);
                            }
                        });

                    } catch (Exception e) {
                        Log.e(TAG,"shouldOverrideUrlLoading",e);
                    }
                    // Returning true cancels the signal navigation so the page stays put; any
                    // other URL returns false and WebView loads it normally.
                    return true;
                }
                return false;
            }

        });

        // Page titles update the custom title bar; nothing changes when the bar is hidden.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setTitle(title);
            }
        });
    }

    // 只有本地网页包的页面可以使用Bridge
    private boolean isAppPage(String url) {
        return url != null && url.startsWith(completeUrl("/"));
    }

    private void removeSearchBox() {
        // 通过反射移除系统注入的 JS 接口
        try {
            // If WebView creation failed, webView.getClass() throws a NullPointerException, which
            // the catch prints.
            Method method = webView.getClass().getMethod("removeJavascriptInterface", new Class[]{String.class});
            if (method != null) {
                method.invoke(webView, "searchBoxJavaBridge_");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FLog.v(context, "aaaaa", "webview===" + webView);
        // Only the back key with a live WebView is handled here; other keys, or back with no
        // WebView, go to the default handler.
        if (null != webView && KeyEvent.KEYCODE_BACK == keyCode) {
            String currentUrl = webView.getUrl();

            // 检查是否是登录页面
            if (isLoginPage(currentUrl)) {
                // 如果是登录页面且可以返回，检查是否会导致循环
                if (webView.canGoBack()) {
                    // 检查返回历史，如果是重定向到登录页的页面，提示退出
                    String previousUrl = getPreviousUrl();
                    // Example: a user on /profile is redirected to login.html; pressing back finds
                    // /profile as the previous entry, a redirecting page, so the prompt appears
                    // instead of going back into the redirect.
                    if (wouldCauseLoop(previousUrl, currentUrl)) {
                        showExitConfirmDialog();
                        return true;
                    }
                }
            }

            // Example: a press at time T goes back and records T; a second press before T+2000 ms
            // finishes the activity even if history remains, while one at T+2500 goes back again.
            long currentTime = System.currentTimeMillis();

            // 如果两次返回键间隔在2秒内，关闭页面
            if (currentTime - lastBackPressTime < BACK_PRESS_INTERVAL) {
                finish();
                return true;
            } else {
                // 第一次按下返回键
                lastBackPressTime = currentTime;

                // 检查是否可以返回
                if (webView.canGoBack()) {
                    // 记录当前URL，用于循环检测
                    lastUrl = currentUrl;
                    webView.goBack();
                    return true;
                } else {
                    // 如果无法返回，直接退出
                    finish();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // 辅助方法：检查是否是登录页面
    private boolean isLoginPage(String url) {
        if (url == null) return false;
        // Substring match anywhere in the URL, so queries or other paths containing these words
        // also count as login pages.
        return url.contains("/login") ||
                url.contains("login.html") ||
                url.contains("signin");
    }

    // 辅助方法：检查是否会导致循环
    private boolean wouldCauseLoop(String previousUrl, String currentUrl) {
        // True only when the previous entry is not itself a login page and is either the page the
        // last back press left or one of the redirecting paths.
        if (previousUrl == null) return false;

        // 上一页不是登录页，且是刚离开的页面或需要登录的页面，
        // 可能是重定向到登录页的情况
        return !isLoginPage(previousUrl) &&
                (previousUrl.equals(lastUrl) || isPageThatRedirectsToLogin(previousUrl));
    }

    // 辅助方法：检查是否是可能重定向到登录页的页面
    private boolean isPageThatRedirectsToLogin(String url) {
        // Plain substring checks, so any URL containing these path fragments counts.
        return url.contains("/profile") ||
                url.contains("/order") ||
                url.contains("/account");
    }

    // 获取上一个URL（通过WebView的返回历史）
    private String getPreviousUrl() {
        try {
            // Works on a copy of the history; at index 0 there is no earlier entry, so null is
            // returned there and on any exception.
            WebBackForwardList history = webView.copyBackForwardList();
            if (history.getCurrentIndex() > 0) {
                WebHistoryItem item = history.getItemAtIndex(history.getCurrentIndex() - 1);
                return item.getUrl();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 显示退出确认对话框
    private void showExitConfirmDialog() {
        // Cancel only dismisses the dialog; the page and the back-press timer are left unchanged.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("检测到页面循环跳转，是否退出当前页面？")
                .setPositiveButton("退出", (dialog, which) -> finish())
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStart = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isStart) {
            // Sends onShow to the page through the bridge on each resume after start, including
            // the first.
            bridgeModule.onShow();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause sends onHide, pairing with the onShow in onResume.
        bridgeModule.onHide();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping removes BridgeAbility's broadcast receiver through the module.
        bridgeModule.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the save-picture request is handled, and only the first result is checked; on grant
        // the stored queue is dispatched again, so the save action reruns with its original
        // arguments and callback id.
        if (requestCode == Constants.RequestSavePicture) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("text", "权限被授权，可以保存..");
                bridgeModule.callApp(bridgeMsg);
            } else {
                Log.d("text", "权限被拒绝，无法保存图片");
            }
        }

    }

}
