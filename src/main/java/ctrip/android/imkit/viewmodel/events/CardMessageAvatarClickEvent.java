/*
 * Carries the SDK card message whose avatar was clicked.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.model.IMCardMessage;

public class CardMessageAvatarClickEvent {
    public IMCardMessage message;

    public CardMessageAvatarClickEvent(IMCardMessage message) {
        this.message = message;
    }
}
