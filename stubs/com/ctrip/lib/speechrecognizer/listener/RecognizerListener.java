/* Stand-in for the host app's speech recognizer SDK (not part of this module): the recognition events a listener gets. */
package com.ctrip.lib.speechrecognizer.listener;

import com.ctrip.lib.speechrecognizer.model.RecognizerResult;
import com.ctrip.lib.speechrecognizer.utils.ErrorCode;

public interface RecognizerListener {

    void onVolumeChanged(String sessionId, int volumeNumber);

    void onBeginOfSpeech(String sessionId);

    void onEndOfSpeech(String sessionId, String recordFilePath);

    void onResult(String sessionId, RecognizerResult result);

    void onFinalResult(String sessionId, RecognizerResult result);

    void onError(String sessionId, ErrorCode error);

    void onCallBack();
}
