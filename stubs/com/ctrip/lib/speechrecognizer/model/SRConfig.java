/* Stand-in for the host app's speech recognizer SDK (not part of this module): the settings the recognizer is started with; the stand-in has no engine to set up, so it keeps none. */
package com.ctrip.lib.speechrecognizer.model;

import com.ctrip.lib.speechrecognizer.utils.SDKEnvironment;

public class SRConfig {

    public SRConfig(SDKEnvironment environment, String appId, String uid, String token, boolean debug, boolean saveAudio) {
    }
}
