package ctrip.android.imkit.contract;

/**
 * A screen that plays audio messages; ChatMessageManager keeps the play state of each message per
 * controller.
 */
public interface IAudioController {
}
