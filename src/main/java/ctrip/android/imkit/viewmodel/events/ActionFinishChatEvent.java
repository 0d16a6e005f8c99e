/*
 * Event object holding the chat id, a finish type string and three flags for leaving, finishing
 * directly and quitting the queue.
 */
package ctrip.android.imkit.viewmodel.events;

/**
 * 结束会话事件
 */
public class ActionFinishChatEvent {

    public boolean leaveWhenFinish;
    public boolean directFinish;
    public String finishType;
    public boolean quitQueue;
    public String chatId;


    /**
     * Argument order differs from field order: chatId comes first and finishType last, after the
     * three booleans.
     */
    public ActionFinishChatEvent(String chatId, boolean leaveWhenFinish, boolean directFinish, boolean quitQueue, String finishType) {
        this.leaveWhenFinish = leaveWhenFinish;
        this.directFinish = directFinish;
        this.quitQueue = quitQueue;
        this.finishType = finishType;
        this.chatId = chatId;
    }
}
