package ctrip.android.imkit.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.service.IMKitServiceManager;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The nickname guide over the chat list: it offers the recommended nicknames (the user may edit
 * one or switch to the next), and saves the chosen one on the server. Once saved or closed it is
 * not shown again to that user.
 */
public class ChatNickSettingLayout extends FrameLayout implements View.OnClickListener {

    private static final String KEY_NICK_GUIDE_DONE = "imkit_nick_guide_done_";

    /**
     * The server's answer to a nickname submission: resultCode 0 means saved; otherwise
     * resultMsg tells why not (-1 when the server gave no code).
     */
    public static class SubmitResult {
        public int resultCode;
        public String resultMsg;
    }

    private EditText nickEdit;
    private final List<String> nickNames = new ArrayList<>();
    private int nickIndex;
    private boolean submitting;

    public ChatNickSettingLayout(Context context) {
        this(context, null);
    }

    public ChatNickSettingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatNickSettingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.imkit_view_nick_guide, this, true);
        nickEdit = findViewById(R.id.nick_guide_edit);
        findViewById(R.id.nick_guide_change).setOnClickListener(this);
        findViewById(R.id.nick_guide_save).setOnClickListener(this);
        findViewById(R.id.nick_guide_close).setOnClickListener(this);
        // the shadow itself swallows touches so the list below is not used meanwhile
        setOnClickListener(this);
        setVisibility(GONE);
    }

    /**
     * True until the current user has saved a nickname or closed the guide.
     */
    public static boolean needShow() {
        return !SharedPreferencesUtil.getCPBoolean(doneKey(), false);
    }

    private static String doneKey() {
        String uid = IMSDK.getService(IMLoginService.class).currentAccount();
        return KEY_NICK_GUIDE_DONE + (uid == null ? "" : uid.toLowerCase());
    }

    public void showNickGuideUI(List<String> names) {
        nickNames.clear();
        if (names != null) {
            nickNames.addAll(names);
        }
        if (nickNames.isEmpty()) {
            return;
        }
        nickIndex = 0;
        nickEdit.setText(nickNames.get(0));
        setVisibility(VISIBLE);
    }

    /**
     * Closes the guide on a back press; returns false when it was not showing.
     */
    public boolean back() {
        if (getVisibility() != VISIBLE) {
            return false;
        }
        close();
        return true;
    }

    private void close() {
        SharedPreferencesUtil.putCPBoolean(doneKey(), true);
        setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.nick_guide_change) {
            if (!nickNames.isEmpty()) {
                nickIndex = (nickIndex + 1) % nickNames.size();
                nickEdit.setText(nickNames.get(nickIndex));
            }
        } else if (id == R.id.nick_guide_close) {
            close();
        } else if (id == R.id.nick_guide_save) {
            submit();
        }
    }

    private void submit() {
        String nick = nickEdit.getText() == null ? "" : nickEdit.getText().toString().trim();
        if (TextUtils.isEmpty(nick)) {
            ChatCommonUtil.showToast(R.string.imkit_nick_guide_empty);
            return;
        }
        if (submitting) {
            return;
        }
        submitting = true;
        IMKitServiceManager.submitNickName(nick, new IMResultCallBack<SubmitResult>() {
            @Override
            public void onResult(final ErrorCode errorCode, final SubmitResult result, Exception exception) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitting = false;
                        if (errorCode == ErrorCode.SUCCESS && result != null && result.resultCode == 0) {
                            ChatCommonUtil.showToast(R.string.imkit_nick_guide_saved);
                            close();
                        } else if (result != null && !TextUtils.isEmpty(result.resultMsg)) {
                            ChatCommonUtil.showToast(result.resultMsg);
                        } else {
                            ChatCommonUtil.showToast(R.string.imkit_nick_guide_failed);
                        }
                    }
                });
            }
        });
    }
}
