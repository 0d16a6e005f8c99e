package ctrip.android.imkit.viewmodel;

import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener whose callbacks do nothing; override the ones needed.
 */
public class ChatAnimatorAdapter extends AnimatorListenerAdapter {
}
