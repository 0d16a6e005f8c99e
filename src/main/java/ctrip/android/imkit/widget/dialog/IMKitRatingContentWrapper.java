/*
 * Chooses the rating content from the A/B version in the dialog params. "B" or "C" gets
 * IMKitRatingContent2, and any other value, including null, gets IMKitRatingContent.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.text.TextUtils;

public class IMKitRatingContentWrapper {

    public static IMKitRatingTest getRatingContent(Context ctx,
                                                   IMKitRatingEventChannel eventChannel,
                                                   IMKitRatingDialog.IMKitRatingDialogParams dialogParams) {
        String chatRatingTest = dialogParams.getAbVersion();
        // TextUtils.equals accepts a null version and simply returns false for it.
        return TextUtils.equals("C", chatRatingTest) || TextUtils.equals("B", chatRatingTest)
                ? new IMKitRatingContent2(ctx, eventChannel, dialogParams) : new IMKitRatingContent(ctx, eventChannel, dialogParams);
    }
}
