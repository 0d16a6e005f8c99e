package ctrip.android.imkit.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The loading spinner that chat screens show while they wait: shown over the screen, then
 * hidden again.
 */
@RunWith(RobolectricTestRunner.class)
public class IMLoadingManagerTest {

    @Test
    public void loadingDialogShowsOverTheScreenAndHidesAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        IMLoadingManager.instance().refreshLoadingDialog(activity, true);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        IMLoadingManager.instance().refreshLoadingDialog(activity, false);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
