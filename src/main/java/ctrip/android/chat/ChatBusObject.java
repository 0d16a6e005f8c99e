/*
 * Routes bus calls by name, matched without regard to case: the two setup calls run here and
 * return null, and every other name goes to ChatBusDispatcher, whose result is returned as is.
 */
package ctrip.android.chat;

import android.content.Context;

import ctrip.android.bus.BusObject;
import ctrip.base.component.CtripBaseApplication;

/**
 * The "chat" bus object: starts the module and answers the other "chat/..." calls through
 * ChatBusDispatcher.
 */
public class ChatBusObject extends BusObject {

    public ChatBusObject(String host) {
        super(host);
    }

    @Override
    public Object doDataJob(Context context, String callName, Object... params) {
        if ("chat/initSDK".equalsIgnoreCase(callName)) {
            ChatInitializer.initChat(context);
        } else if ("chat/imInitHelper".equalsIgnoreCase(callName)) {
            // Uses the application instance, not the context passed in with the call.
            ChatInitializer.registerHelpers(CtripBaseApplication.getInstance());
        } else {
            return ChatBusDispatcher.dispatchBusJob(context, callName, params);
        }
        return null;
    }
}
