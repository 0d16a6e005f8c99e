/* Stand-in for the host app's speech recognizer SDK (not part of this module): the service environments. */
package com.ctrip.lib.speechrecognizer.utils;

public enum SDKEnvironment {
    FAT,
    PRO
}
