/*
 * Shows a full-width bottom sheet that offers two follow-up actions: turning on app notifications
 * and binding or subscribing WeChat. The constructor stores a snapshot of the three states and
 * registers for event bus delivery. onCreate then builds the rows, wires each button to its
 * external flow and renders once with setUpViews(true). When the chat resumes, onEvent calls
 * checkState, which re-reads the states and re-renders with setUpViews(false). Once push is on and
 * WeChat is both bound and subscribed, the dialog cancels itself, and dismiss unregisters it from
 * the bus.
 */
package ctrip.android.imkit.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.callback.CTIMWXStateCallback;
import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.utils.IMLogWriterUtil;
import ctrip.android.imkit.viewmodel.events.ActionChatOnResumeEvent;
import ctrip.android.imlib.sdk.implus.ai.FakeDataUtil;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.kit.utils.ColorUtil;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import org.greenrobot.eventbus.Subscribe;

public class IMKitPushOpenDialog extends Dialog {
    private Context mContext;
    private ChatDetailContact.IPresenter mPresenter;

    private View vClose;
    private View contentView;
    private IMTextView tvPush;
    private IMTextView tvWeChat;
    private IMTextView subPush;
    private IMTextView subWeChat;
    private IMTextView titleWeChat;
    private LinearLayout llPush;
    private LinearLayout llWeChat;

    private boolean pushOpened;
    private boolean wxBind;
    private boolean wxSubscribed;

    /**
     * The three flags only seed the first render; checkState overwrites them later, so callers may
     * pass stale values.
     */
    public IMKitPushOpenDialog(ChatDetailContact.IPresenter presenter, @NonNull Context context, boolean pushOpened, boolean wxBind, boolean wxSubscribed) {
        super(context, R.style.imkitBottomDialog);
        mContext = context;
        mPresenter = presenter;
        this.pushOpened = pushOpened;
        this.wxBind = wxBind;
        this.wxSubscribed = wxSubscribed;
        // listen for chat resume events to refresh the state
        EventBusManager.register(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.imkitBottomDialogAnim);
        View decoder = window.getDecorView();
        // Clearing the decor padding lets the MATCH_PARENT width below reach the screen edges.
        decoder.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams windowsParams = window.getAttributes();
        windowsParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowsParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(windowsParams);
        contentView = LayoutInflater.from(mContext).inflate(R.layout.imkit_dialog_open_push, null);
        setContentView(contentView);

        llPush = contentView.findViewById(R.id.open_push);
        llWeChat = contentView.findViewById(R.id.bind_wechat);

        tvPush = contentView.findViewById(R.id.push_open_btn);
        tvPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IMLogWriterUtil.logWaitingPushDialog(mPresenter, "c_implus_queue_notice_jump", "push");
                // Nothing is refreshed here; the new notification state is only read by checkState
                // after the chat resumes.
                CTIMHelperHolder.getAppInfoHelper().jumpToAPPDetail();
            }
        });
        tvWeChat = contentView.findViewById(R.id.bind_wechat_btn);
        tvWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The log label follows the action the button offers: "attention" when already
                // bound (subscribing is left), "bind" otherwise.
                IMLogWriterUtil.logWaitingPushDialog(mPresenter, "c_implus_queue_notice_jump", wxBind ? "attention" : "bind");
                // The context is cast to Activity, so the dialog must be built with an Activity
                // context or this click throws ClassCastException.
                CTIMHelperHolder.getUserHelper().bindWeChat((Activity) mContext, wxBind, wxSubscribed);
            }
        });

        subPush = contentView.findViewById(R.id.open_push_subtitle);
        subWeChat = contentView.findViewById(R.id.bind_wechat_subtitle);
        titleWeChat = contentView.findViewById(R.id.bind_wechat_title);

        setUpViews(true);

        vClose = contentView.findViewById(R.id.dialog_close);
        vClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /**
     * Returns early before onCreate has run, because the views do not exist yet. The push flag is
     * read directly, but the WeChat state arrives through a callback.
     */
    private void checkState() {
        if (contentView == null) {
            return;
        }
        pushOpened = CTIMHelperHolder.getAppInfoHelper().isAPPNotifyEnabled();
        CTIMHelperHolder.getUserHelper().checkWXState(new CTIMWXStateCallback() {
            @Override
            public void onBack(boolean isFail, boolean wxBind, boolean wxSubscribed) {
                // On failure the previous WeChat flags are kept, but views are still refreshed so
                // the newly read push flag takes effect.
                if (!isFail) {
                    IMKitPushOpenDialog.this.wxBind = wxBind;
                    IMKitPushOpenDialog.this.wxSubscribed = wxSubscribed;
                }
                setUpViews(false);
            }
        });
    }

    private void setUpViews(boolean init) {
        if (FakeDataUtil.canGoTestCode()) {
            ChatCommonUtil.showToast(String.format("opened: %b, bind: %b, subscribed: %b", pushOpened, wxBind, wxSubscribed));
        }
        if (contentView == null) {
            return;
        }
        // everything is already enabled, nothing left to offer
        if (pushOpened && wxBind && wxSubscribed) {
            cancel();
            return;
        }

        // Visibility is decided only on the first render. For example, if push was off at creation
        // and the user later enables it, the push row stays visible and its button just turns
        // disabled with the "opened" text.
        if (init) {
            llPush.setVisibility(pushOpened ? View.GONE : View.VISIBLE);
            tvPush.setVisibility(pushOpened ? View.GONE : View.VISIBLE);
            llWeChat.setVisibility((wxBind && wxSubscribed) ? View.GONE : View.VISIBLE);
            tvWeChat.setVisibility((wxBind && wxSubscribed) ? View.GONE : View.VISIBLE);

            // Subtitles are hidden whenever only one row is shown, e.g. push already on but WeChat
            // unbound.
            boolean hideSubtitles = (pushOpened || (wxBind && wxSubscribed));
            if (hideSubtitles) {
                subWeChat.setVisibility(hideSubtitles ? View.GONE : View.VISIBLE);
                subPush.setVisibility(hideSubtitles ? View.GONE : View.VISIBLE);
            }
        }

        tvPush.setEnabled(!pushOpened, ColorUtil.getColor2(R.color.imkit_999999), ColorUtil.getColor2(R.color.chat_color_ffffff));
        tvPush.setText(StringResUtil.getString2(pushOpened ? R.string.imkit_dialog_push_open_push_btn_opened : R.string.imkit_dialog_push_open_push_btn_closed));


        // The defaults cover the unbound case. Bound but not subscribed switches both texts to the
        // subscribe variants. Bound and subscribed keeps the subscribe title with the btn_bind
        // text and disables the button. subscribed without bound falls back to the defaults.
        String wxMessage = StringResUtil.getString2(R.string.imkit_dialog_push_open_wechat_btn_to_bind);
        String wxTitle = StringResUtil.getString2(R.string.imkit_dialog_push_open_wechat_bind);
        if (wxBind && !wxSubscribed) {
            wxTitle = StringResUtil.getString2(R.string.imkit_dialog_push_open_wechat_subscribe);
            wxMessage = StringResUtil.getString2(R.string.imkit_dialog_push_open_wechat_btn_subscribe);
        } else if (wxBind && wxSubscribed) {
            wxTitle = StringResUtil.getString2(R.string.imkit_dialog_push_open_wechat_subscribe);
            wxMessage = StringResUtil.getString2(R.string.imkit_dialog_push_open_wechat_btn_bind);
        }
        tvWeChat.setEnabled(!(wxBind && wxSubscribed), ColorUtil.getColor2(R.color.imkit_999999), ColorUtil.getColor2(R.color.chat_color_ffffff));
        tvWeChat.setText(wxMessage);
        titleWeChat.setText(wxTitle);
    }

    @Subscribe
    public void onEvent(ActionChatOnResumeEvent event) {
        checkState();
    }

    @Override
    public void dismiss() {
        // Unregistering before dismissing stops further resume events from touching this dialog;
        // cancel() reaches here through super.cancel().
        EventBusManager.unregister(this);
        super.dismiss();
    }

    @Override
    public void cancel() {
        // Logged on every cancel, including the close button and the automatic cancel once
        // everything is enabled.
        IMLogWriterUtil.logWaitingPushDialog(mPresenter, "c_implus_queue_notice_cancel", null);
        super.cancel();
    }
}
