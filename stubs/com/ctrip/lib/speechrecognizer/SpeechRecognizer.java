/* Stand-in for the host app's speech recognizer SDK com.ctrip.lib.speechrecognizer.SpeechRecognizer (not part of this module): a plain stand-in with no speech engine. init answers that the recognition service can't be reached, so the SDK stays uninitialized and never records. */
package com.ctrip.lib.speechrecognizer;

import android.content.Context;

import com.ctrip.lib.speechrecognizer.listener.RecognizerListener;
import com.ctrip.lib.speechrecognizer.model.SRConfig;
import com.ctrip.lib.speechrecognizer.state.SDKState;
import com.ctrip.lib.speechrecognizer.utils.ErrorCode;
import com.ctrip.lib.speechrecognizer.utils.ResultCallBack;

public class SpeechRecognizer {

    private RecognizerListener recognizerListener;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer create(Context context) {
        return new SpeechRecognizer();
    }

    public void init(SRConfig config, ResultCallBack callBack) {
        if (callBack != null) {
            callBack.onResult(ErrorCode.ERROR_NETWORK_CONNECTION, null, "no speech recognition engine");
        }
    }

    public SDKState getSDKState() {
        return SDKState.UNINITIALIZED;
    }

    public boolean isRecording() {
        return false;
    }

    public void startRecord() {
        if (recognizerListener != null) {
            recognizerListener.onError(null, ErrorCode.WARN_ILLEGAL_OPERATION);
        }
    }

    public void stopRecord() {
    }

    public void destory() {
        recognizerListener = null;
    }

    public void setRecognizerListener(RecognizerListener recognizerListener) {
        this.recognizerListener = recognizerListener;
    }
}
