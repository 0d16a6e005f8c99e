/*
 * Tracks outgoing XMPP messages until a receipt arrives. requestReceipt stores the caller's
 * callback and a 15-second timeout task under the message's local id, then sends. An incoming
 * receipt, the timeout or a send failure then settles the message, and each removes the callback
 * from the map before invoking it. A receipt rewrites the stored message id to the receipt
 * packet's id, while a timeout or send failure marks the message ERROR. init must run before
 * requestReceipt, because it creates the shared maps and registers the listener and the extension
 * provider.
 */
package com.ctrip.im.xep;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ctrip.im.message.MessageStatus;
import com.ctrip.im.orm.GroupMessageRecord;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.service.ChatMessage;
import com.ctrip.im.service.aidl.ICallBack;

import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.LogUtils;
import org.jivesoftware.smackx.packet.DeliveryReceipt;
import org.jivesoftware.smackx.provider.DeliveryReceiptProvider;

public class DeliveryReceiptManager
{
	/**
	 * Hashtable synchronizes each get, put and remove, because the maps are touched from
	 * packet-listener threads and Timer threads.
	 */
	private static Map<String, ICallBack> callbacks;
	private static Map<String, TimerTask> timerTasks;
	private static Context context;
	
	// Handle delivery receipt
	private static PacketListener receiptListener = new PacketListener()
	{
		public void processPacket(Packet packet)
		{			
			// The receipt's id is matched against the local ids used as keys in callbacks.
			DeliveryReceipt receipt = (DeliveryReceipt) packet.getExtension("received", "urn:xmpp:receipts");			
			if(null != receipt) {
				handleReceipt(receipt.getId(), packet.getPacketID());
			}			
		}
	};
	
	private static PacketFilter receiptFilter = new PacketFilter()
	{
		public boolean accept(Packet message)
		{
			return (DeliveryReceipt) message.getExtension("received", "urn:xmpp:receipts") != null;
		}
	};

	/**
	 * The maps are created only on the first call, so pending entries survive a repeated init.
	 * Each call adds the listener to the given connection.
	 */
	public static void init(Context context, XMPPConnection connection)
	{
		DeliveryReceiptManager.context = context;
		
		if(connection == null) {
			throw new IllegalArgumentException("Invalid null connection!");
		}
		
		connection.addPacketListener(receiptListener, receiptFilter);
		ProviderManager.getInstance().addExtensionProvider(
				"received",
				"urn:xmpp:receipts",
				new DeliveryReceiptProvider());
		
		if(null == callbacks) {
			callbacks = new Hashtable<String, ICallBack>(32);
		}
		
		if(null == timerTasks) {
			timerTasks = new Hashtable<String, TimerTask>(32);
		}
		
	}

	/**
	 * Requires a prior init, since callbacks is null until then, and a non-null chatMessage.
	 */
	public static void requestReceipt(XMPPConnection connection, Message message, final ChatMessage chatMessage, ICallBack callback)
	
	{	
		if(null == callback) {
			throw new IllegalArgumentException("Invalid null callback!");
		}
		final String localId = chatMessage.getLocalId();
		// The callback is registered before sending, so a receipt that arrives quickly still finds
		// it.
		callbacks.put(localId, callback);
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Doing nothing when the callback is gone lets a receipt or send failure that
				// already won make this task a no-op.
				ICallBack callback = callbacks.remove(localId);				
				if(null != callback) {
					timerTasks.remove(localId);
					// Only CHAT and GROUP_CHAT messages are marked ERROR, but onTimeout still
					// fires for any type.
					if(chatMessage.getType() == ChatMessage.CHAT) {
						UserMessageRecord.updateMessageStatus(context, localId, MessageStatus.ERROR);
					} else if(chatMessage.getType() == ChatMessage.GROUP_CHAT) {
						GroupMessageRecord.updateMessageStatus(context, localId, MessageStatus.ERROR);
					}
					try {	
						callback.onTimeout();
					} catch (RemoteException e) {
					}
				}
			}
		};
		timer.schedule(task, 15000L);
		timerTasks.put(localId, task);
		try {
			LogUtils.d("DeliverReceiptManager", "sendMessage");
			connection.sendPacket(message);
		} catch (Exception e) {
			if(chatMessage.getType() == ChatMessage.CHAT) {
				UserMessageRecord.updateMessageStatus(context, localId, MessageStatus.ERROR);
			} else if(chatMessage.getType() == ChatMessage.GROUP_CHAT) {
				GroupMessageRecord.updateMessageStatus(context, localId, MessageStatus.ERROR);
			}
			ICallBack callback = callbacks.get(localId);			
			if(null != callback) {
				try {
					// The timer task is only removed from the map, not cancelled. It still fires
					// after 15 s but finds no callback.
					timerTasks.remove(localId);
					callbacks.remove(localId);
					String error = e.getMessage();
					// A null or empty exception message is reported as "unknown".
					callback.onFailure(TextUtils.isEmpty(error) ? "unknown" : error);
					LogUtils.d("DeliverReceiptManager failed", "sendMessage" + chatMessage.getBody());
					} catch (RemoteException ex) {
						LogUtils.d("DeliverReceiptManager exception", "sendMessage" + chatMessage.getBody());
				    }
				
			}
			 
		}				
	}
	
	private static void handleReceipt(String messageId, String newMessageId) {
		// Both tables are updated because the message type isn't known here. The ids are rewritten
		// even when no callback is pending.
		UserMessageRecord.updateMessageId(context, messageId, newMessageId, null);
		GroupMessageRecord.updateMessageIdAndStatus(context, messageId, newMessageId, null);
		ICallBack callback = callbacks.remove(messageId);		
		if(null != callback) {
			TimerTask timerTask = timerTasks.remove(messageId);
			if(null != timerTask) {
				timerTask.cancel();
			}
			try {
				callback.onSuccess();
			} catch (RemoteException e) {}
		}
	}
}
