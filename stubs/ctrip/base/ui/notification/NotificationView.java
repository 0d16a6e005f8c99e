/* Stand-in for the host app's ctrip.base.ui.notification.NotificationView (not part of this module): a bar asking the user to turn on notifications; it shows only while the app's notifications are off (checked on resume), and its button opens the app's notification settings. */
package ctrip.base.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.ctrip.ubt.mobile.UBTMobileAgent;

import java.util.Collections;

public class NotificationView extends LinearLayout {

    public interface OnVisibleChangeListener {
        void onChange(View view, boolean visible);
    }

    private final TextView titleView;
    private final Button openButton;
    private OnVisibleChangeListener visibleChangeListener;
    private String pageId;

    public NotificationView(Context context) {
        this(context, null);
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        openButton = new Button(context);
        addView(openButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        openButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UBTMobileAgent.getInstance().sendEvent("c_notification_open", "control", "click", Collections.singletonMap("pageId", pageId));
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
        refresh();
    }

    public void setOnVisibleChangeListener(OnVisibleChangeListener listener) {
        this.visibleChangeListener = listener;
        refresh();
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void onResume() {
        refresh();
    }

    public void setOpenButtonText(String text) {
        openButton.setText(text);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    private void refresh() {
        boolean visible = !NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        setVisibility(visible ? VISIBLE : GONE);
        if (visibleChangeListener != null) {
            visibleChangeListener.onChange(this, visible);
        }
    }
}
