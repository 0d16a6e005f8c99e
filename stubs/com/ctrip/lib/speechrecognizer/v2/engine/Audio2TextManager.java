/* Stand-in for the host app's speech recognizer SDK (not part of this module): the record-and-transcribe engine, a plain stand-in with no speech engine; start reports an error and records nothing. */
package com.ctrip.lib.speechrecognizer.v2.engine;

import android.content.Context;

import com.ctrip.lib.speechrecognizer.model.SRConfig;

public class Audio2TextManager {

    public interface AudioTextCallback {
        void onStartRecord();

        void onEndRecord();

        void onEnd(String path, int reTime);

        void onText(String path, String text);

        void onError(String error);

        void onVolumeChanged(double volume);
    }

    private static final Audio2TextManager INSTANCE = new Audio2TextManager();

    private AudioTextCallback audioTextCallback;

    public static Audio2TextManager getInstance() {
        return INSTANCE;
    }

    public void setAudioTextCallback(AudioTextCallback callback) {
        this.audioTextCallback = callback;
    }

    public void init(Context context, SRConfig config) {
    }

    public void start() {
        if (audioTextCallback != null) {
            audioTextCallback.onError("no speech recognition engine");
        }
    }

    public void stop(int type) {
    }
}
