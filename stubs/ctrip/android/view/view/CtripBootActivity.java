/* Stand-in for the host app's launch activity ctrip.android.view.view.CtripBootActivity (not part of this module; the host's URL router is not rebuilt): a push notification opens it with the chat link as data; it hands the link to whatever app views it and closes. */
package ctrip.android.view.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

public class CtripBootActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().getData() != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, getIntent().getData()));
            } catch (ActivityNotFoundException ignored) {
            }
        }
        finish();
    }
}
