/*
 * NotificationView that exposes its visibility listener through its own VisibleChangeListener type
 * and redeclares four methods that only call the base implementation, so the behaviour is the base
 * class's.
 */
package ctrip.android.kit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import ctrip.base.ui.notification.NotificationView;

/**
 * 适配国际化 IM消息通知提醒
 */
public class IMNotificationView extends NotificationView {

    /**
     * Receives the view and its new visibility each time the base class reports a change.
     */
    public interface VisibleChangeListener {
        void onChange2(View view, boolean visible);
    }

    public IMNotificationView(Context context) {
        super(context);
    }

    public IMNotificationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnVisibleChangeListener(final VisibleChangeListener listener) {
        // The wrapper is registered even when listener is null, and it then drops every event.
        super.setOnVisibleChangeListener(new OnVisibleChangeListener() {
            @Override
            public void onChange(View view, boolean visible) {
                if (listener != null) {
                    listener.onChange2(view, visible);
                }
            }
        });
    }

    /**
     * 设置PageId
     */
    @Override
    public void setPageId(String pageId) {
        super.setPageId(pageId);
    }

    /**
     * Adds nothing of its own; calling it runs the base onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 设置文案
     */
    @Override
    public void setOpenButtonText(String text) {
        super.setOpenButtonText(text);
    }

    /**
     * 设置文本
     */
    @Override
    public void setTitleText(String text) {
        super.setTitleText(text);
    }
}
