/* Stand-in for the host app's speech recognizer SDK (not part of this module): the recognizer's state. */
package com.ctrip.lib.speechrecognizer.state;

public enum SDKState {
    UNINITIALIZED,
    INITIALIZED
}
