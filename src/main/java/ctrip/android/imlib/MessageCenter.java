/*
 * Broadcasts received chat messages to receivers inside the app and decides which message contents
 * count as visible. notifyMessage packs the notification id, the message and two flags into an
 * intent carrying the SDK's message action, and adds a visibility flag from isVisibleMessage.
 * getNotifyId derives one notification id per partner.
 */
package ctrip.android.imlib;

import android.content.Context;
import android.content.Intent;

import ctrip.android.imlib.model.CTChatAudioMessage;
import ctrip.android.imlib.model.CTChatCardMessage;
import ctrip.android.imlib.model.CTChatCustomMessage;
import ctrip.android.imlib.model.CTChatImageMessage;
import ctrip.android.imlib.model.CTChatLocationMessage;
import ctrip.android.imlib.model.CTChatMessageContent;
import ctrip.android.imlib.model.CTChatRemindMessage;
import ctrip.android.imlib.model.CTChatTextMessage;
import ctrip.android.imlib.service.CTChatMessage;
import ctrip.android.imlib.utils.AccountUtil;

public class MessageCenter {
       
    public static final String NOTIFICATION_ID = "id";
    public static final String CHAT_MESSAGE = "message";
    public static final String CHAT_STATUS = "open";
    public static final String CHAT_BLOCK = "block";
    public static final String MESSAGE_VISIBLE = "visible";        

    
    public static void notifyMessage(Context context , int notifyId ,boolean open 
            , boolean isBlock ,CTChatMessage message){
        
        Intent intent = new Intent();
        intent.setAction(CTChatSDKConfig.ACTION_CHAT_MESSAGE);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra(NOTIFICATION_ID, notifyId);
        // The whole message travels in the intent, so CTChatMessage must be a type putExtra
        // accepts.
        intent.putExtra(CHAT_MESSAGE, message);
        intent.putExtra(CHAT_STATUS, open);
        intent.putExtra(CHAT_BLOCK, isBlock);
        boolean isVisible = isVisibleMessage(message.getContent());
        intent.putExtra(MESSAGE_VISIBLE, isVisible);
        context.sendBroadcast(intent);
        
    }
    
    /**
     * Hashes the bare name so all resources of one partner share one id; the id can be negative
     * and two partners can collide.
     */
    public static int getNotifyId(String partnerJid){
        return AccountUtil.parseBareName(partnerJid).hashCode();
    }
    
    /**
     * True for text, image, remind, card, location, custom and audio contents; null and any type
     * not listed give false.
     */
    public static boolean isVisibleMessage(CTChatMessageContent content){
        if (content == null) {
            return false;
        }
        
        if (content instanceof CTChatTextMessage ||
                content instanceof CTChatImageMessage ||
                content instanceof CTChatRemindMessage || 
                content instanceof CTChatCardMessage || 
                content instanceof CTChatLocationMessage ||
                content instanceof CTChatCustomMessage || 
                content instanceof CTChatAudioMessage){
            return true;
        }else{
            return false;
        }
    }
    
}
