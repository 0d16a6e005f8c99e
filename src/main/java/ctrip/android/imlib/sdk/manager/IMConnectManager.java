/*
 * Manages the IM connection through a bound IMService. doOnStart binds the service, registers this
 * object on the event bus and creates the listener list, and reset undoes those steps. connect
 * hands the work to doConnect, moving it onto the IO thread when it is called from the main
 * thread. doConnect fetches the XMPP manager from the service and logs in with the current login
 * info. Connection events posted on the bus return through onEvent, which maps them to a numeric
 * status for each registered IMConnectionStatusListener. The XMPP manager, the listener list and
 * the isConnecting flag are static.
 */
package ctrip.android.imlib.sdk.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imlib.sdk.IMService;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.xmpp.IMXMPPManager;
import ctrip.android.imlib.sdk.conversation.IMConversationSyncManager;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.event.IMConnectionEvent;
import ctrip.android.imlib.sdk.listener.IMConnectionStatusListener;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.android.imlib.sdk.thread.IMRunnable;
import ctrip.android.imlib.sdk.thread.IMThreadController;
import ctrip.android.imlib.sdk.ubt.CTChatLogWriteUtil;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

/**
 * 提供im建连能力
 *
 */
public class IMConnectManager extends IMManager implements IMConnectionService{

  private static final int WAITCOUNT=10;

  public static IMConnectManager instance(){
    return inst;
  }

  private static IMConnectManager inst=new IMConnectManager();


  /**
   * Refreshed from imService by each doConnect and disconnect and cleared by reset. It is null
   * until the first connect.
   */
  private static IMXMPPManager imxmppManager=null;

  /**
   * Marks a connect attempt in progress. It is cleared on start, on reset, and on each doConnect
   * path that set it.
   */
  private static boolean isConnecting=false;

  private CTChatLogger logger=CTChatLogger.getLogger(IMConnectManager.class);

  @Override
  public void doOnStart() {
    isConnecting=false;
    bindIMService();
    CTIMHelperHolder.getEventBusHelper().register(this);
    // A fresh empty list is created on every start. Before the first start the list is null, so
    // addConnectionListener ignores listeners until then.
    imConnectionStatusListeners=new ArrayList<>();
  }

  @Override
  public void reset() {
    isConnecting=false;
    unbindIMService();
    imxmppManager=null;
    CTIMHelperHolder.getEventBusHelper().unregister(this);
    if (imConnectionStatusListeners!=null){
      imConnectionStatusListeners.clear();
    }
  }

  private static List<IMConnectionStatusListener> imConnectionStatusListeners;

  // 状态值：0 未知，1 连接中，2 已连接，3 已断开
  @Subscribe
  public void onEvent(final IMConnectionEvent event) {
    // Starts at 2, so RECONNECTING_MSG_SERVER_SUCCESS, which sets nothing, reports connected.
    // CONNECT_MSG_SERVER_FAILED, MSG_SERVER_DISCONNECT and MSG_SERVER_ERR all report 3.
    int connectionStatus=2;
    IMConnectionEvent.Event imEvent=event.getEvent();
    switch (imEvent) {
      case CONNECTING_MSG_SERVER:
        connectionStatus=1;
        break;
      case CONNECT_MSG_SERVER_SUCCESS:
        // A new connection also starts a full conversation and message sync before the listeners
        // are notified.
        IMConversationSyncManager.instance().syncAllConversationsInfoAndMessages(5,null);
        connectionStatus=2;
        break;
      case CONNECT_MSG_SERVER_FAILED:
        connectionStatus=3;
        break;
      case MSG_SERVER_DISCONNECT:
        connectionStatus=3;
        break;
      case MSG_SERVER_ERR:
        connectionStatus=3;
        break;
      case RECONNECTING_MSG_SERVER:
        connectionStatus=1;
        break;
      case RECONNECTING_MSG_SERVER_SUCCESS:
        break;
      case RECONNECTING_MSG_SERVER_FAILED:
        connectionStatus=3;
        break;
      default:
        connectionStatus=0;
        break;
    }
    if (IMConnectManager.imConnectionStatusListeners!=null){
      for (IMConnectionStatusListener listener:IMConnectManager.imConnectionStatusListeners){
        listener.onChanged(connectionStatus);
      }
    }
  }

  public void triggerConnectionEvent(IMConnectionEvent.Event event){
    IMConnectionEvent e=new IMConnectionEvent(event);
    // Goes through the same bus this manager subscribes to, so once doOnStart has run the event
    // reaches onEvent and the listeners.
    CTIMHelperHolder.getEventBusHelper().post(e);
  }

  public IMService getIMService() {
    return imService;
  }

  private IMService imService;

  /**
   * Set when Android reports the service connection lost. startIMService and isServiceConnected
   * read it to decide whether to rebind.
   */
  private boolean isDisConnected=false;
  private ServiceConnection imServiceConnection=new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name,
                                   IBinder service) {
      logger.i("im#onService(imService)Connected");
      isDisConnected=false;
      // Only the first binder is kept. Once imService is set, a later reconnection reuses the
      // existing reference.
      if (imService==null&&service instanceof IMService.IMServiceBinder){
        IMService.IMServiceBinder imBinder=(IMService.IMServiceBinder)service;
        imService=imBinder.getService();
        if (imService==null){
          logger.e("im#get imService failed");
          return;
        }
        logger.d("im#get imService ok");
      }
      Map<String,String> trace=new HashMap<>();
      trace.put("step", "service_connect");
      IMActionLogUtil.logDevTrace("dev_imtcp_process",trace);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      logger.i("onService(imService)Disconnected");
      isDisConnected=true;
      Map<String,String> trace=new HashMap<>();
      trace.put("step", "service_diconnect");
      IMActionLogUtil.logDevTrace("dev_imtcp_process",trace);
    }
  };

  private boolean bindIMService(){
    logger.d("im#bindService");
    boolean result=true;
    if (ctx!=null){
      Intent intent=new Intent();
      intent.setClass(ctx, IMService.class);
      // If bindService returns false, the bind is tried once more, but the method still returns
      // false whatever the second attempt does.
      if (!ctx.bindService(intent, imServiceConnection,Context.BIND_AUTO_CREATE)){
        logger.e("im#bindService(imService) failed");
        ctx.bindService(intent, imServiceConnection,Context.BIND_AUTO_CREATE);
        result=false;
      }else{
        logger.i("im#bindService(imService) ok");
      }
    }else{
      result=false;
    }
    return result;
  }

  private void unbindIMService(){
    if (ctx!=null){
      try {
        // Android throws IllegalArgumentException when the connection is not currently bound. The
        // exception is logged and ignored.
        ctx.unbindService(imServiceConnection);
      }catch (IllegalArgumentException e){
        logger.w("im#got exception becuase of unmatched bind/unbind, we sould place to onStop next version.e:%s",e.getMessage());
      }
      logger.i("unbindservice ok");
    }
  }

  /**
   * 唤起建连
   * @param callback
   */
  public void mayBeInitConnnect(final IMResultCallBack callback){
    // The wrapper forwards to the caller only when a callback was given, so null is accepted. The
    // forced pull is always off.
    connect(false,new IMResultCallBack() {
      @Override
      public void onResult(ErrorCode code, Object msg, Exception exception) {
        if(callback != null){
          callback.onResult(code,msg,exception);
        }
      }
    });
  }

  @Override
  public boolean isConnected() {
    return imxmppManager!=null&&imxmppManager.isInited()&&imxmppManager.isConnected();
  }

  @Override
  public boolean isConnectionInited() {
    return imxmppManager!=null&&imxmppManager.isInited();
  }

  @Override
  public void connect(final boolean pullMessageOnSuccess, final IMResultCallBack callBack) {
    logger.e("connect in");
    // Calls from the main thread are moved to the IO thread. Calls from other threads connect
    // synchronously on the calling thread.
    if (ThreadUtils.isMainThread()){
      IMThreadController.runOnIOThread(new IMRunnable() {
        @Override
        public void run() {
          super.run();
          doConnect(pullMessageOnSuccess, callBack);
        }
      });
    }else{
      doConnect(pullMessageOnSuccess, callBack);
    }

    // With pullMessageOnSuccess the sync starts here at once, without waiting for the connect
    // result. Otherwise doConnect starts it after the login attempt.
    if (pullMessageOnSuccess){
      IMConversationSyncManager.instance().syncAllConversationsInfoAndMessages(4,null);
    }

    Map<String,String> extend=new HashMap<>();
    String forcePullMessage =pullMessageOnSuccess?"true":"false";
    extend.put("forcePullMessage",forcePullMessage);
    IMActionLogUtil.logDevTrace("dev_imtcp_connect",extend);
  }

  public IMXMPPManager getXmppManager(boolean mayReconnect){
    if (mayReconnect){
      // Passing true makes sure a bind is under way, but the manager returned is whatever
      // doConnect last fetched and may be null.
      startIMService();
    }

    return imxmppManager;
  }

  public boolean isServiceConnected(){
    return imxmppManager!=null&&!isDisConnected&&imxmppManager.isInited();
  }

  private synchronized void doConnect(final boolean pullMessageOnSuccess, final IMResultCallBack callBack){
    // A call that finds an attempt marked in progress gets FAILED at once instead of waiting for
    // that attempt.
    if (isConnecting){
      if (callBack!=null){
        callBack.onResult(IMResultCallBack.ErrorCode.FAILED,null,null);
      }
      return;
    }

    isConnecting=true;
    logger.e("doConnect in");

    // Binding is asynchronous. If imService is still null, the next line throws and the catch
    // reports EXCEPTION.
    startIMService();

    try {
      imxmppManager=imService.getImxmppManager();
      // Logs in only when the manager exists and is not yet connected. Otherwise the else branch
      // reports SUCCESS and asks the manager to check its connection.
      if (imxmppManager!=null&&!imxmppManager.isConnected()){
        logger.e("doConnect in： try to connect");
        IMLoginInfo loginInfo=IMLoginManager.instance().currentLoginInfo();
        // Reports FAILED to callBack and clears isConnecting itself, because this path
        // skips the reset at the end.
        if (loginInfo==null){
          reportDoConnectUbtlog("exception","empty login_info");
          isConnecting=false;
          if (callBack!=null){
            callBack.onResult(IMResultCallBack.ErrorCode.FAILED,null,null);
          }
          return;
        }
        String account=StringUtil.toLowerCase(loginInfo.getAccount());
        boolean loginResult=imxmppManager.xmppLogin(account,loginInfo.getToken());
        if (callBack!=null){
          logger.e("doConnect in： xmppLogin finish");
          // The callback reports only the xmppLogin result, and it is called before the sync
          // starts.
          callBack.onResult(loginResult?IMResultCallBack.ErrorCode.SUCCESS:IMResultCallBack.ErrorCode.FAILED,null,null);
        }

        if (!pullMessageOnSuccess){
          IMConversationSyncManager.instance().syncAllConversationsInfoAndMessages(4,null);
        }
        reportDoConnectUbtlog("done",String.format("xmpp_login %b",loginResult));
      }else{
        if (callBack!=null){
          callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS,null,null);
        }
        if (imxmppManager!=null){
          imxmppManager.checkConnection("doConnect");
        }
        String reunlt = imxmppManager == null ? String.format("xmpp_login & xmpp manger is null"):String.format("xmpp_login & connect is %b",imxmppManager.isConnected());
        reportDoConnectUbtlog("done", reunlt);
      }
    } catch (Exception e) {
      // Any exception is passed to the callback as EXCEPTION along with its cause, and
      // isConnecting is still cleared below.
      logger.e("doConnect out : exception is %s",e.getMessage());
      if (callBack!=null){
        callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION,null,e);
      }
      reportDoConnectUbtlog("exception",e.getMessage());
    }

    // Every path except the two early returns reaches this line, so a failed login or an exception
    // does not block later attempts.
    isConnecting=false;

  }

  private void reportDoConnectUbtlog(final String  status,final String detail){

    Map<String,String> extend=new HashMap<>();
    extend.put("status",status);
    extend.put("detail",detail);
    IMActionLogUtil.logDevTrace("dev_im_doConnect",extend);
  }

  public void startIMService() {
    // Rebinds when the service was never obtained or has been reported disconnected. imService is
    // not yet set when this returns.
    if(isDisConnected||imService==null){
      bindIMService();
    }
  }

  @Override
  public void disconnect() {
    long st = System.currentTimeMillis();
    try {
      // A null imService throws here. The exception is logged and disconnect returns quietly.
      imxmppManager=imService.getImxmppManager();
      if(imxmppManager != null){
        imxmppManager.disconnect();
        imxmppManager.reset();

        // Timing is recorded only when a manager existed to disconnect.
        CTChatLogWriteUtil.logSDKApiPerformance("disconnect", st, 1);
      }

    } catch (Exception e) {
      CTChatLogWriteUtil.logExceptionMessage(e, "disconnect");
      LogUtils.e("disconnect error; message = " + e.getMessage() );
    }
  }

  @Override
  public void addConnectionListener(IMConnectionStatusListener connectionListener) {
    // Null listeners are ignored. Because the list is an ArrayList, adding the same listener twice
    // makes it notified twice, and each remove drops one entry.
    if (connectionListener!=null&&IMConnectManager.imConnectionStatusListeners!=null){
      IMConnectManager.imConnectionStatusListeners.add(connectionListener);
    }
  }

  @Override
  public void removeConnectionListener(IMConnectionStatusListener connectionListener) {
    if (connectionListener!=null&&IMConnectManager.imConnectionStatusListeners!=null){
      IMConnectManager.imConnectionStatusListeners.remove(connectionListener);
    }
  }
}
