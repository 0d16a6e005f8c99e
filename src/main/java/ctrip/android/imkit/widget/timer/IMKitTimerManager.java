/*
 * Shares one java.util.Timer, firing once a second, among any number of tick listeners through a
 * lazily created singleton. Each tick is posted to the UI thread, so listeners run there and are
 * called in the order they were added. start adds a listener and creates the timer only if none
 * exists. stop removes one listener and tears everything down once none remain, while stopAnyway
 * cancels the timer and drops every listener at once.
 */
package ctrip.android.imkit.widget.timer;

import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IMKitTimerManager {

    private static IMKitTimerManager instance;
    private static final long mMillsPerSecond = 1000;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private final static String TAG = "IMKitTimerManager";
    private List<TimerListener> listeners;

    public static IMKitTimerManager getInstance() {
        if (instance == null) {
            synchronized (IMKitTimerManager.class) {
                instance = new IMKitTimerManager();
            }
        }
        return instance;
    }

    private IMKitTimerManager() {
        LogUtil.d(TAG, "instance");
    }

    public void start(TimerListener listener) {
        LogUtil.d(TAG, "start");

        addListener(listener);

        // Adding a listener while the timer already runs does not reschedule it, so that
        // listener's first tick follows the existing one-second cadence.
        if (mTimer == null || mTimerTask == null) {//添加第一个listener时启动
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callBack();
                        }
                    });

                }
            };
            // With a delay of 0 the first tick is posted at once, then one is posted every 1000
            // ms.
            mTimer.schedule(mTimerTask, 0, mMillsPerSecond);
            LogUtil.d(TAG, "startInternal");
        }
    }

    private void addListener(TimerListener listener) {
        if (listener != null) {
            if (listeners == null) {
                listeners = new ArrayList<>();
            }
            // Duplicates are kept: a listener added twice gets onTick twice per tick, and each
            // stop call removes only one copy.
            listeners.add(listener);
        }
    }

    private void callBack(){
        if(listeners!=null){
            // The bound is read again on every pass, so the loop ends cleanly if a listener's
            // onTick removes entries or stopAnyway sets the list to null.
            for(int i=0; i<(listeners!=null?listeners.size():0); i++){
                TimerListener listener = listeners.get(i);
                if(listener!=null){
                    listener.onTick();
                }
                // A listener removed during its tick shifts the next one into this index; revisit it.
                if(listeners!=null && i<listeners.size() && listeners.get(i)!=listener){
                    i--;
                }
            }
        }
    }


    public void stop(TimerListener listener) {
        LogUtil.d(TAG, "stop");
        if (listener != null && listeners != null) {
            listeners.remove(listener);
        }

        // When the last listener is gone the shared timer is cancelled, so no ticks keep firing
        // with nobody to receive them.
        if (Utils.emptyList(listeners)) {
            stopAnyway();
        }
    }

    public void stopAnyway(){
        LogUtil.d(TAG, "stopAnyway");
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }

        if(listeners!=null){
            listeners.clear();
        }
        // A cancelled java.util.Timer cannot be scheduled again, so both references are cleared;
        // the next start sees null and builds a fresh timer and task.
        mTimer = null;
        mTimerTask = null;
        listeners = null;
    }

    public interface TimerListener{
        void onTick();
    }


}
