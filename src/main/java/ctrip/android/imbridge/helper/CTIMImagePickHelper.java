/*
 * Abstract camera and album image pickers reporting chosen images through CTIMImagePickCallback;
 * album picking accepts a maximum count.
 */
package ctrip.android.imbridge.helper;

import android.app.Activity;

import ctrip.android.imbridge.callback.CTIMImagePickCallback;

public abstract class CTIMImagePickHelper {

    public abstract void pickFromCamera(Activity activity, CTIMImagePickCallback callback);

    public abstract void pickFromAlbum(Activity activity, int maxCount, CTIMImagePickCallback callback);

}
