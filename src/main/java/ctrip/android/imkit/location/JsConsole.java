/*
 * Single shared object given to web pages as a JavaScript interface; it writes each string the
 * page logs to the debug log under the nativeLocation tag.
 */
package ctrip.android.imkit.location;

import android.webkit.JavascriptInterface;

import ctrip.android.imkit.utils.LogUtil;

public class JsConsole {
    private static final JsConsole INSTANCE = new JsConsole();

    public static JsConsole getInstance() {
        return INSTANCE;
    }

    private JsConsole() {
    }

    @JavascriptInterface
    public void log(String log) {
        LogUtil.d("nativeLocation", "js_console_detail=" + log);
    }

}
