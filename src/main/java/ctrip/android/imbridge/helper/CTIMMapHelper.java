/*
 * Abstract map bridge: showLocation displays a given MapModel, and chooseLocation returns the
 * picked place through CTIMMapCallback.
 */
package ctrip.android.imbridge.helper;

import android.content.Context;

import ctrip.android.imbridge.callback.CTIMMapCallback;
import ctrip.android.imbridge.model.map.MapModel;

/**
 * Helper for map
 */
public abstract class CTIMMapHelper {

    /**
     *
     * @param showInfo location to show
     */
    public abstract void showLocation(Context context, MapModel showInfo);

    public abstract void chooseLocation(Context context, CTIMMapCallback callback);

    /**
     * Defaults to false; subclasses override it to enable location messages.
     */
    public boolean supportLocationMessage() {
        return false;
    }
}
