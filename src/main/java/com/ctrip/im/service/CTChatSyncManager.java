/*
 * Watches system broadcasts for the screen turning on and for connectivity changes, and passes
 * each relevant one as an integer code to one registered sync listener. The constructor registers
 * the receiver against the chat service right away, so the manager is live from creation until
 * destory unregisters it. The registered flag lets register and unregister each take effect only
 * once. The listener sits in one field, so setting a new one replaces the old, and broadcasts that
 * arrive while it is null are dropped.
 */
package com.ctrip.im.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;

import com.ctrip.im.ChatService;
import com.ctrip.im.service.aidl.ICTChatSyncListener;

import org.jivesoftware.smack.util.LogUtils;

public class CTChatSyncManager {

	private final ChatService chatService;
	private ScreenNetworkReceiver syncReceiver;
	private ICTChatSyncListener syncListener;
	/**
	 * Guards registerReceiver and unregisterReceiver so that repeated calls do nothing; Android
	 * throws IllegalArgumentException when asked to unregister a receiver that is not registered.
	 */
	private boolean registered = false;
	private ConnectivityManager connectivityManager;

	public CTChatSyncManager(ChatService chatService) {
		this.chatService = chatService;
		LogUtils.d("sync CTChatSyncManager; s");
		syncReceiver = new ScreenNetworkReceiver();
		registerSyncReceiver(chatService);
	}
	
	public void setCTChatSyncListener(ICTChatSyncListener listener) {
		this.syncListener = listener;
	}
	
	public void removeOnReceiveMessageListener(ICTChatSyncListener listener) {
		this.syncListener = null;
	}
	
	public void destory() {
		LogUtils.d("sync CTChatSyncManager; destory");
		unRegisterSyncReceiver(chatService);
	}


	/**
	 * 注册屏幕解锁、加锁广播接收者
	 * */
	public void registerSyncReceiver(Context context) {
		if (!registered) {
			registered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			LogUtils.d("sync 注册屏幕解锁、加锁广播接收者...");
			LogUtils.d("sync 注册网络连接切换...");
			context.registerReceiver(syncReceiver, filter);
		}
	}

	/**
	 * 注销屏幕解锁、加锁广播接收者
	 * */
	public void unRegisterSyncReceiver(Context context) {
		if (registered) {
			registered = false;
			LogUtils.d("sync 注销屏幕解锁、加锁广播接收者...");
			LogUtils.d("sync 网络连接切换注销...");
			context.unregisterReceiver(syncReceiver);
		}
	}

	class ScreenNetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 监听屏幕是否解锁
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				LogUtils.d("sync 屏幕解锁广播...");
				// Screen-on always sends code 5, with no network check.
				notifySyncListener(5);
			}
			// 监听网络状态
			else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				LogUtils.d("sync 网络状态已经改变");
				connectivityManager = (ConnectivityManager) chatService.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				// Only an active network that reports itself available sends code 4; a lost
				// connection is logged and sends nothing.
				if (info != null && info.isAvailable()) {
					LogUtils.d("sync 当前网络名称：" + info.getTypeName());
					notifySyncListener(4);
				} else {
					LogUtils.d("sync 没有可用网络");
				}
			}
		}
	}
	
	private void notifySyncListener(int lineType) {
		// Both exception branches only log, so a failing or dead remote listener never lets an
		// error escape into the broadcast receiver.
		try {
			if(syncListener != null) {
				syncListener.notifySync(lineType);
			}
		} catch (RemoteException e){
			LogUtils.e("processPacket RemoteException");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
