/* Stand-in for the host app's speech recognizer SDK (not part of this module): a recognized text. */
package com.ctrip.lib.speechrecognizer.model;

public class RecognizerResult {

    private final String result;

    public RecognizerResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
