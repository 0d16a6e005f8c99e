/*
 * Shows a web page in a WebView inside an activity started for a result, and lets that page call
 * back into the app through a JavaScript bridge. start packs the title, URL and title-bar flag
 * into the intent, and onCreate reads them back. onCreate then configures the WebView and installs
 * clients for console logging, hiding the progress bar, navigation and certificate errors. It
 * registers this activity as the "CtripIM" object before loading the URL, so the page can call
 * back() to close the screen or sendLocation to post location params on the event bus.
 */
package ctrip.android.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ctrip.android.imkit.manager.EventBusManager;
import ctrip.android.imkit.utils.ThreadUtils;
import ctrip.android.imkit.viewmodel.ActivityResultCodes;
import ctrip.android.imkit.viewmodel.IMLocationParams;
import ctrip.android.imkit.viewmodel.events.SendLocationParamsEvent;
import ctrip.android.imlib.sdk.utils.JsonUtil;
import ctrip.foundation.util.LogUtil;

import org.json.JSONObject;

/**
 * 获取h5界面
 */

public class IMH5Activity extends BaseActivity {

  /**
   * Keys for the intent extras that start writes and onCreate reads.
   */
  public static final String URL_EXTRA = "url_extra";
  public static final String TITLE_EXTRA = "title_extra";
  public static final String NEED_TITLE_EXTRA = "need_title_extra";
  public static final String SEND_LOCATION_EXTRA = "send_location_extra";
  private String title;
  private String url;
  protected WebView webView;
  protected ProgressBar loadingStatusLayout;
  protected View titleLayout;
  /**
   * Stays true when the intent has no extras or no NEED_TITLE_EXTRA, so the title bar shows by
   * default.
   */
  private boolean needTitle = true;

  /**
   * Starts the screen for a result with request code ActivityResultCodes.H5_CODE, so the caller
   * gets the outcome in its onActivityResult; title and url are stored as given, even if null.
   */
  public static void start(BaseActivity baseActivity, String title, String url, boolean needTitle) {
    Intent intent = new Intent(baseActivity, IMH5Activity.class);
    intent.putExtra(TITLE_EXTRA, title);
    intent.putExtra(URL_EXTRA, url);
    intent.putExtra(NEED_TITLE_EXTRA, needTitle);
    baseActivity.startActivityForResult(intent, ActivityResultCodes.H5_CODE);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.imkit_fragment_h5_layout);
    loadingStatusLayout = (ProgressBar)findViewById(R.id.loading_layout);
    webView = (WebView) findViewById(R.id.webview);
    titleLayout = findViewById(R.id.title_layout);
    // Without extras, title and url stay null and needTitle keeps its default of true.
    if (getIntent().getExtras() != null) {
      title = getIntent().getStringExtra(TITLE_EXTRA);
      url = getIntent().getStringExtra(URL_EXTRA);
      needTitle = getIntent().getBooleanExtra(NEED_TITLE_EXTRA, true);
    }

    // GONE rather than INVISIBLE, so a hidden title bar also gives up its space.
    titleLayout.setVisibility(needTitle ? View.VISIBLE : View.GONE);
    WebSettings settings = webView.getSettings();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      settings.setAllowContentAccess(true);
    }
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // One private app directory named "database" serves as both the web database path and the app
    // cache path.
    final String DATABASE_PATH =
        getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
    settings.setDatabasePath(DATABASE_PATH);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setAppCacheEnabled(true);
    // The cache limit is in bytes, here about 10 MiB.
    settings.setAppCacheMaxSize(10506250L);
    settings.setAppCachePath(DATABASE_PATH);
    settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    CookieManager.getInstance().setAcceptCookie(true);
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String string = consoleMessage.message();
        int lineNumber = consoleMessage.lineNumber();
        String sourceId = consoleMessage.sourceId();
        LogUtil.d("----" + ("日志:" + string));
        return super.onConsoleMessage(consoleMessage);
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      // Hides the loading bar when a page finishes, including later pages loaded in the same view.
      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        loadingStatusLayout.setVisibility(View.GONE);
      }

      // Navigation stays on the host of the page that was opened, since the page can reach the
      // "CtripIM" object. A link to any other site opens outside this screen.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
        // Hosts are compared ignoring case, so a link whose host differs from the opened page's
        // host only in letter case still loads here (returns false). A link to another host, or
        // one with no host such as a tel: link, goes to ACTION_VIEW. If no activity handles it,
        // the exception is logged and the WebView still does not load it, because true is
        // returned.
        String host = Uri.parse(newUrl).getHost();
        if (url != null && host != null && host.equalsIgnoreCase(Uri.parse(url).getHost())) {
          return false;
        }
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl)));
        } catch (Exception e) {
          LogUtil.e("no app opens " + newUrl, e);
        }
        return true;
      }

      // Cancelling on every certificate error means a page with an invalid certificate does not
      // load.
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();// Android默认的处理方式
      }
    });
    // The activity itself is registered, so only its @JavascriptInterface methods (back and
    // sendLocation) are callable from the page; registering before loadUrl makes the object
    // available to the first page.
    webView.addJavascriptInterface(this, "CtripIM");
    webView.loadUrl(url);
  }

  /**
   * Bridge calls arrive on a WebView background thread, so onBackPressed is reposted to the UI
   * thread.
   */
  @JavascriptInterface public void back() {
    ThreadUtils.runOnUiThread(new Runnable() {
      @Override public void run() {
        onBackPressed();
      }
    });
  }

  /**
   * Expects JSON whose "location" field is itself a JSON string for IMLocationParams. A missing
   * field gives optString's empty string to JsonUtil. Malformed input throws, is logged, and posts
   * no event.
   */
  @JavascriptInterface public void sendLocation(String jsonParams) {
    try {
      JSONObject object = new JSONObject(jsonParams);
      String locationInfo = object.optString("location");
      IMLocationParams locationParams = JsonUtil.parse(locationInfo, IMLocationParams.class);
      EventBusManager.postOnUiThread(new SendLocationParamsEvent(locationParams));
    } catch (Exception e) {
      LogUtil.e("error when receive params from H5", e);
    }
  }
}
