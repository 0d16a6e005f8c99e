package ctrip.android.chat;

import ctrip.android.bus.Bus;
import ctrip.android.imkit.IMKitBusObject;
import ctrip.base.component.CtripBaseApplication;

/**
 * The app: registers the chat module's bus objects and starts the module.
 */
public class ChatApplication extends CtripBaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Bus.register(new ChatBusObject("chat"));
        Bus.register(new IMKitBusObject("imkit"));
        Bus.callData(this, "chat/initSDK");
    }
}
