/*
 * Carries an AI question model together with the list it came from, given as a QSource value.
 */
package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imlib.sdk.implus.AIMsgModel;

public class AIChatQuestionEvent {
    public enum QSource {
        COM_FAQ,//常见问题的更多问题
        FAKE_FAQ,//常见问题的假象问题，类似于更多问题
        REL_FAQ,//更多问题的相关问题
        HTL_FAQ,//出行服务为您找到以下答案的问题列表
        MENU_FAQ,//菜单使用的发问
        QUICK_FAQ,//列表里的快捷问题

    }

    public AIMsgModel question;
    public QSource source;
    /**
     * The constructor does not set this, so it is false unless a caller assigns it.
     */
    public boolean isTransAgent;

    public AIChatQuestionEvent(AIMsgModel question, QSource qSource ) {
        this.question = question;
        this.source = qSource;
    }
}
