package com.ctrip.im.utils;

/**
 * Jid helpers of this SDK: the SDK's {@link ctrip.android.imlib.sdk.utils.XmppUtil} under this
 * package's name.
 */
public class AccountUtil extends ctrip.android.imlib.sdk.utils.XmppUtil {
}
