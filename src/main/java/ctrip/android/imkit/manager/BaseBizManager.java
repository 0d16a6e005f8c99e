/*
 * Gives subclasses the chat client looked up by the "imkit" business code on each call, and the
 * application context.
 */
package ctrip.android.imkit.manager;

import android.content.Context;

import ctrip.android.imlib.CTChatClient;
import ctrip.base.component.CtripBaseApplication;

public class BaseBizManager {
    private final static String bizCode = "imkit";
    private CTChatClient ctChatClient;

    public CTChatClient getCtChatClient() {
        return CTChatClient.getInstance(bizCode);
    }

    public Context getApplicationContext() {
        return CtripBaseApplication.getInstance().getApplicationContext();
    }



}
