/* Stand-in for the host app's speech recognizer SDK (not part of this module): the settings the recognizer is started with. */
package com.ctrip.lib.speechrecognizer.model;

import com.ctrip.lib.speechrecognizer.utils.SDKEnvironment;

public class SRConfig {

    public final SDKEnvironment environment;
    public final String appId;
    public final String uid;
    public final String token;
    public final boolean debug;
    public final boolean saveAudio;

    public SRConfig(SDKEnvironment environment, String appId, String uid, String token, boolean debug, boolean saveAudio) {
        this.environment = environment;
        this.appId = appId;
        this.uid = uid;
        this.token = token;
        this.debug = debug;
        this.saveAudio = saveAudio;
    }
}
