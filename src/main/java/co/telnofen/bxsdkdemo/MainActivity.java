/*
 * Hosts one X5 WebView that opens a start page and rewrites what each page shows. The start page
 * is an http or https "url" intent extra, or the default from Contants. onCreate checks the extra
 * and passes the address to initWebView, which configures settings, installs the chrome and page
 * clients, and starts the load. The page client records each started address in the url field,
 * switches the spinner and error panel, and injects javascript: snippets that hide elements after
 * every finished page. onKeyDown reads the recorded address to decide whether Back closes the
 * activity or steps back in history, and non-web links and pop-ups go to other apps through
 * ACTION_VIEW intents.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {
    private WebView webView;
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    private RelativeLayout net_error;
    private SpinKitView spin_kit;
    /**
     * Read from the "gotoqq" intent extra; when true, onResume zeroes the WebView's top and bottom
     * margins.
     */
    private boolean gotoqq = false;
    /**
     * Last address passed to onPageStarted, compared by onKeyDown against a fixed set of pages; it
     * starts empty, so Back before any page starts falls through to history handling.
     */
    private String url="";
    /**
     * Set by onReceivedError and cleared by onPageStarted, so onPageFinished knows whether the
     * load it ends had an error.
     */
    private boolean net_err = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This local shadows the url field, which only onPageStarted writes.
        String url = getIntent().getStringExtra("url");
        if (url != null && !isWebUrl(url)) {
            finish();
            return;
        }
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);
        initWebView(url != null ? url : Contants.url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gotoqq) {
            // The cast assumes the WebView sits in a RelativeLayout, and any failure is only
            // printed. Margins set here last only until the next load, because onPageStarted
            // installs fresh layout params each time.
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isWebUrl(String url) {
        // A string with no scheme gives null, which fails both case-insensitive tests.
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 2.75, 43 dp gives 43*2.75+0.5 = 118.75,
        // truncated to 118.
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * url_top is loaded at the end and loaded again whenever a non-web link is handed to another
     * app.
     */
    private void initWebView(final String url_top) {
        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.e("ssssssss", title);
              // A page title equal to this fixed string is treated as a failed load, so the
              // spinner is hidden and the error panel shown.
              if("网页无法打开".equals(title)){
                  spin_kit.setVisibility(View.GONE);
                  net_error.setVisibility(View.VISIBLE);
              }
                super.onReceivedTitle(view, title);
            }

            // Pop-ups reach here because multiple windows and automatic window opening are enabled
            // below. Each gets a new WebView that is never added to the layout, and its client
            // turns every navigation into an ACTION_VIEW intent, so the pop-up's target opens in
            // another app.
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                Log.e("ssssssss", "onCreateWindow");
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        try {
                            // If no activity handles the intent, the exception is printed and the
                            // navigation still counts as handled.
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                            return true;
                    }
                });
                // resultMsg.obj is cast to the engine's WebViewTransport; the new view must be set
                // on it before sendToTarget delivers it, and returning true reports the window as
                // created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webSettings = webView.getSettings();
        // Several settings below are set more than once, and the last call wins: overview mode
        // ends up true and wide viewport true.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true); // 启用内置缩放装置
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);// 启用地理定位
        webSettings.setDomStorageEnabled(true);//开启本地DOM存储
        webSettings.setJavaScriptEnabled(true);//开启javaScript
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Needed for onCreateWindow above to be called for pop-up windows.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);//允许使用File
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);

        // 隐藏带有"QQ浏览器"文字的视图
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                ArrayList<View> outView = new ArrayList<View>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.e("ssssssss", "shouldOverrideUrlLoading");
              // Any address starting with "http" (which covers "https") reloads in this same
              // WebView; other schemes go to an external app.
              if (url.startsWith("http") || url.startsWith("https")) {
                  webView.loadUrl(url);
              }else {
                  try {
                      Log.e("ssssssss", "clearHistory");
                      Intent in = new Intent(Intent.ACTION_VIEW,
                              Uri.parse(url));
                      // If no app takes the link, the exception is printed and the WebView stays
                      // where it was.
                      startActivity(in);
                      // After the external app is launched, the WebView goes back to the start
                      // page and its history is cleared 500 ms later, so Back does not return to
                      // earlier pages.
                      webView.loadUrl(url_top);
                         new Handler().postDelayed(new Runnable(){
                             public void run() {
                                 webView.clearHistory();
                             }
                         }, 500);
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
              }

                // Returning true means the WebView never performs the default navigation; every
                // load goes through the branches above.
                return true;

            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                Log.e("ssssssss", url);
                MainActivity.this.url =url;
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                // Clears the error flag so a failure on an earlier load does not carry over into
                // this one.
                net_err = false;
                // For this exact address, a negative top margin of 43 dp pulls the WebView up and
                // cuts off the top strip of the page. Every other page gets zero-margin params,
                // which also drops any margins set in onResume.
                if (url.equals("https://m.beibei.com/")) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
                            , RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.topMargin= -dip2px(43);
                    webView.setLayoutParams(lp);
                } else {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
                            , RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.topMargin= 0;
                    webView.setLayoutParams(lp);
                }
            }
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss", "onReceivedError");
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // Marks the load as failed; onPageFinished then keeps the error panel up and
                // attaches the retry listener.
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err = true;

            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
              // Any request whose URL contains "/logo.png" gets an empty response instead of being
              // fetched.
              if(webResourceRequest.getUrl().toString().contains("/logo.png")){
                  return new WebResourceResponse();
              }else{
                  return super.shouldInterceptRequest(webView, webResourceRequest);
              }
            }
            @Override
            public void onPageFinished(WebView webView, final String url) {
                Log.e("ssssssss", "onPageFinished");
                super.onPageFinished(webView, url);
                // Each javascript: URL runs its own snippet against the loaded page. Each snippet
                // uses its element without a null check, so a page lacking that element just keeps
                // it, while the other snippets still run.
                webView.loadUrl(hideLogoIdByJs());
                webView.loadUrl(hideFooterByJs());
                webView.loadUrl(hideFraudAvoidByJs());
                webView.loadUrl(hideLogoClassByJs());
                webView.loadUrl(hideDownloadNavByJs());

                // Only on pages under this host, the whole body HTML is rewritten so that every
                // "天图" becomes "有福微".
                if (url.contains("https://www.tiantue.com.cn/")){
                    webView.loadUrl(getReplaceAllInnerHTML("天图", "有福微"));
                }

                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    // Tapping the error panel reloads the address that failed; each failed load
                    // replaces the listener.
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl(url);
                            Log.e("ssssssss", "重新记载网页:"+url);
                        }
                    });
                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }

            }
        });
        webView.loadUrl(url_top);
    }
    /**
     * Each builder returns a javascript: URL that sets display to none on one element: this one by
     * id "logo", the others on the first footer and on the first element with class fraud-avoid,
     * logo or download-nav.
     */
    public String hideLogoIdByJs() {
        return "javascript:(function() { var lis = document.getElementById('logo');lis.style.display=\"none\";})()";
    }
    public String hideFooterByJs() {
        return "javascript:(function() { var lis = document.getElementsByTagName('footer')[0];lis.style.display=\"none\";})()";
    }
    public String hideFraudAvoidByJs() {
        return "javascript:(function() { var temp = document.querySelector('.fraud-avoid');temp.style.display=\"none\";})()";
    }
    public String hideLogoClassByJs() {
        return "javascript:(function() { var temp = document.querySelector('.logo');temp.style.display=\"none\";})()";
    }
    public String hideDownloadNavByJs() {
        return "javascript:(function() { var temp = document.querySelector('.download-nav');temp.style.display=\"none\";})()";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the default start page and these four fixed pages, Back closes the activity at once
        // instead of stepping back in history.
        if(keyCode == KeyEvent.KEYCODE_BACK && ("http://m.kuaidi.com/index.html".equals(url) || "https://www.tiantue.com.cn/mobile/index.php?app=category".equals(url)
                || "https://www.tiantue.com.cn/mobile/index.php?app=search&act=form".equals(url) || "https://www.tiantue.com.cn/mobile/index.php?app=cart".equals(url)
                || "https://www.tiantue.com.cn/mobile/index.php?app=member".equals(url))){
            finish();
            return true;
        }
        // Any other Back press steps back in history when possible and otherwise closes; either
        // way the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 替換
     */
    public String getReplaceAllInnerHTML(String title,String newTitle) {
        // title becomes the source of a RegExp with flags g and m, and every match in
        // document.body.innerHTML is replaced by newTitle. Both strings are inserted verbatim,
        // e.g. ("a","b") gives replace(new RegExp("a","gm"),"b").
        return "javascript:(function() { var nodeTemp = document.body;nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\""+title+"\",\"gm\"),\""+newTitle+"\");})()";
    }

}
