/*
 * Keeps one process-wide binding to ChatService and uses the IXmppFacade binder it returns to log
 * the user in. Construction starts the bind and a background HandlerThread. connect moves work
 * onto that thread when called from the main thread, because the binding callback itself arrives
 * on the main thread and the wait in checkXmppManager would otherwise block it. doConnect waits
 * for the binder, logs in with the stored login info if not yet authenticated, and reports
 * SUCCESS, FAILED or EXCEPTION to the callback.
 */
package ctrip.android.imlib.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import ctrip.android.imlib.ChatService;
import ctrip.android.imlib.callback.CTChatResultCallBack;
import ctrip.android.imlib.model.CTLoginInfo;
import ctrip.android.imlib.service.aidl.IXmppFacade;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.imlib.utils.CtripActionLogUtil;

import java.util.HashMap;

public class ConnectManager {
    /**
     * Upper bound on binder polls; with a 500 ms sleep per poll the wait lasts about 5 seconds at
     * most.
     */
    private static final int WAITCOUNT = 10;
    /**
     * Set by the ServiceConnection callbacks; when true, the next checkXmppManager binds again.
     */
    private boolean isDisConnected = false;
    private static volatile ConnectManager instance;
    /**
     * Volatile because the binding callbacks write it on the main thread while connect threads
     * read it.
     */
    private volatile IXmppFacade xmppManager;
    private Handler connectHandle;

    private ServiceConnection xmppServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            xmppManager = IXmppFacade.Stub.asInterface(service);
            isDisConnected = false;
        }

        public void onServiceDisconnected(ComponentName name) {
            xmppManager = null;
            isDisConnected = true;
        }
    };

    private ConnectManager(){
        bindIMService();
        HandlerThread connectThread = new HandlerThread("ConnectManagerThread");
        connectThread.start();
        connectHandle =new Handler(connectThread.getLooper());
    }

    /**
     * Double-checked locking on the volatile instance, so concurrent first calls create only one
     * manager and one binding.
     */
    public static ConnectManager getInstance(){
        if(instance == null){
            synchronized (ConnectManager.class){
                if(instance == null){
                    instance = new ConnectManager();
                }
            }
        }
        return instance;
    }

    /**
     * The callback runs on the connect thread when called from the main thread, and otherwise on
     * the caller's thread; the action log is written before a posted connect finishes.
     */
    public void connect(final CTChatResultCallBack callBack){
        if(isInMainThread()){
            connectHandle.post(new Runnable() {
                @Override
                public void run() {
                    doConnect(callBack);
                }
            });
        }else{
            doConnect(callBack);
        }
        CtripActionLogUtil.logCode("o_im_call_connect");
    }

    /**
     * Synchronized so overlapping connect calls log in one at a time. Any exception is reported as
     * EXCEPTION and traced with its message, including the one for missing login info and one from
     * a binder still null after the wait.
     */
    private synchronized void doConnect(CTChatResultCallBack back){
        checkXmppManager();
        try {
            if (!xmppManager.isConnected()) {
                CTLoginInfo info = CommonUtil.getCTLoginInfo();
                if(info == null){
                    throw new NullPointerException("CTLoginInfo is Null");
                }
                boolean isConnected = xmppManager.loginSync(info.getUserID(), info.getPassword());
                if(back != null) {
                    back.onResult(isConnected ? CTChatResultCallBack.ErrorCode.SUCCESS : CTChatResultCallBack.ErrorCode.FAILED, null, null);
                }
            } else {
                // When already authenticated, SUCCESS is reported before checkConnection runs, so
                // a failure there surfaces as a second callback with EXCEPTION.
                if(back != null) {
                    back.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, null);
                }
                xmppManager.checkConnection();
            }
        } catch (Exception e) {
            if(back != null){
                back.onResult(CTChatResultCallBack.ErrorCode.EXCEPTION, null, e);
            }
            HashMap map = new HashMap();
            map.put("error", e.getMessage());
            CtripActionLogUtil.logTrace("o_im_doConnect_exp", map);
        }
    }

    /**
     * Rebinds after a disconnect, then polls. Each pass increments count and stops once count
     * exceeds 10 or the binder is set; otherwise it sleeps 500 ms. It can return with xmppManager
     * still null.
     */
    private void checkXmppManager(){
        if(isDisConnected){
            bindIMService();
        }
        if(xmppManager == null){
            int count=0;
            while(true){
                if(++count > WAITCOUNT){
                    break;
                }
                if(xmppManager != null){
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private  void bindIMService() {
        Intent serviceIntent = new Intent(CommonUtil.getContext(), ChatService.class);
        // A refused bind is tried once more; the result of the second try is not checked.
        if (!CommonUtil.getContext().bindService(serviceIntent,xmppServiceConnection, Context.BIND_AUTO_CREATE)){
            CommonUtil.getContext().bindService(serviceIntent,xmppServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private  boolean isInMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    /**
     * 得到 XmppServiceManager 对象，用以执行连接、登录、注销等操作；isCheck 为 true 时先等待服务绑定
     */
    public IXmppFacade getXmppServiceManager(boolean isCheck) {
        // Without isCheck the current binder is returned at once and may be null.
        if(isCheck){
            checkXmppManager();
        }
        return xmppManager;
    }

    /**
     * True only when bound, not marked disconnected, and the remote side reports its connection
     * initialised; a RemoteException reads as false.
     */
    public boolean isServiceConnected() {
        try {
            if (xmppManager != null && !isDisConnected && xmppManager.isConnectionInited()) {
                return true;
            }
        } catch (RemoteException e) {
        }
        return false;
    }
}
