/* Stand-in for the host app's H5 container fragment ctrip.android.view.h5.view.H5Fragment (not part of this module): a CtripWebView filling the fragment that loads the URL given in the arguments under "load url". */
package ctrip.android.view.h5.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class H5Fragment extends Fragment {

    public static final String KEY_LOAD_URL = "load url";

    protected CtripWebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new CtripWebView(inflater.getContext());
        String url = getArguments() != null ? getArguments().getString(KEY_LOAD_URL) : null;
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
        return mWebView;
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
