/*
 * Receives the list of image infos the user chose from a picker.
 */
package ctrip.android.imbridge.callback;

import ctrip.android.imbridge.model.image.CTIMImageInfo;

import java.util.List;

public interface CTIMImagePickCallback {
    public void onChoose(List<CTIMImageInfo> chooseInfos);
}
