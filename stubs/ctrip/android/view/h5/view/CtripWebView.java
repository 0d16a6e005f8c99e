/* Stand-in for the host app's ctrip.android.view.h5.view.CtripWebView (not part of this module): the host's WebView, here android.webkit.WebView with JavaScript and DOM storage on and links kept inside it. */
package ctrip.android.view.h5.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CtripWebView extends WebView {

    public CtripWebView(Context context) {
        super(context);
        init();
    }

    public CtripWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CtripWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient());
    }
}
