/* Stand-in for the host app's ctrip.android.basebusiness.activity.CtripBaseActivity (not part of this module): the base of the host's screens, a FragmentActivity that logs a page view under the screen's page code when it resumes. */
package ctrip.android.basebusiness.activity;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.ctrip.ubt.mobile.UBTMobileAgent;

public class CtripBaseActivity extends FragmentActivity {

    /** The page code of this screen for page-view logging; none by default. */
    public String generatePageCode() {
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        String pageCode = generatePageCode();
        if (!TextUtils.isEmpty(pageCode)) {
            UBTMobileAgent.getInstance().startPageView(pageCode, null);
        }
    }
}
