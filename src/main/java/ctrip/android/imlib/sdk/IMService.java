/*
 * Android Service that hosts the shared XMPP manager. Binding and every start command both hand
 * the application context to the manager and call doOnStart, and binding returns a binder whose
 * getService gives callers this service instance. On destroy it unregisters from the event bus and
 * resets the manager, and removing the app's task stops the service.
 */
package ctrip.android.imlib.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imlib.sdk.communication.xmpp.IMXMPPManager;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;

public class IMService extends Service {
    private CTChatLogger logger = CTChatLogger.getLogger(IMService.class);

    private IMServiceBinder binder = new IMServiceBinder();
    /**
     * The shared manager instance; all lifecycle callbacks here act on it.
     */
    private IMXMPPManager imxmppManager = IMXMPPManager.instance();

    @Override
    public IBinder onBind(Intent intent) {
        logger.i("IMService onBind");
        Context context = getApplicationContext();
        imxmppManager.onStartIMManager(context);
        imxmppManager.doOnStart();
        return binder;
    }

    @Override
    public void onCreate() {
        logger.i("IMService onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        logger.i("IMService onDestroy");
        CTIMHelperHolder.getEventBusHelper().unregister(this);
        imxmppManager.reset();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.i("IMService onStartCommand");
        Context context = getApplicationContext();
        imxmppManager.onStartIMManager(context);
        imxmppManager.doOnStart();
        // START_STICKY asks the system to recreate the service after it is killed, and this method
        // then runs again to restart the manager.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        logger.d("imservice#onTaskRemoved");
        // Stops the service when the user removes the app's task, which then leads to onDestroy
        // and the manager reset.
        stopSelf();
    }

    public IMXMPPManager getImxmppManager() {
        return imxmppManager;
    }

    public class IMServiceBinder extends Binder {
        public IMService getService() {
            return IMService.this;
        }
    }
}
