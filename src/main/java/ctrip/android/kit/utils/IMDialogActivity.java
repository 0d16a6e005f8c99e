/*
 * Hosts the re-login prompt shown when the signed-in user differs from a given uid. start() packs
 * the uid into the Intent extra "TAG_TO_UID", and onCreate reads it back and shows a vertical
 * two-button dialog through IMDialogHelper. The activity shows nothing else, and each of the
 * dialog's three outcomes finishes it.
 */
package ctrip.android.kit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.viewmodel.events.ActionAPPLogout;
import ctrip.android.imkit.widget.IMKitMultiContentDialog;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.utils.StringUtil;

/**
 * dialog界面
 */
public class IMDialogActivity extends FragmentActivity {

    /**
     * The extra key here must match the one onCreate reads; a null uid is stored and later read
     * back as null.
     */
    public static void start(Context context, String uid) {
        Intent intent = new Intent(context, IMDialogActivity.class);
        intent.putExtra("TAG_TO_UID", uid);
        context.startActivity(intent);
    }

    private String uid;//是否注销切换uid用的指定uid

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            uid = intent.getStringExtra("TAG_TO_UID");
        }
        // Runs on every onCreate, so a recreated activity shows a fresh dialog.
        showUidMismatchDialog(this);
    }

    /**
     * uid不一致，需要重新登录弹窗
     */
    private void showUidMismatchDialog(final Activity activity) {
        // The subtitle is the current-uid label followed by the uid as StringUtil.encryptUID
        // renders it, not the raw uid.
        String content = StringResUtil.getString2(R.string.key_im_servicechat_uidnow) + StringUtil.encryptUID(uid);
        SpannableString subTitle = new SpannableString(content);
        IMDialogHelper.showVerticalDialog(activity, StringResUtil.getString2(R.string.key_im_servicechat_uid_different_title_app), subTitle, StringResUtil.getString2(R.string.key_im_servicechat_relogin), StringResUtil.getString2(R.string.key_im_servicechat_stayinthisuid), new IMKitMultiContentDialog.MultiDialogVerticalCallback() {
            @Override
            public void onTopClick() {
                // Logs the app out and opens login, then posts ActionAPPLogout on the event bus so
                // subscribed screens can react before this host closes itself.
                ChatUserManager.logOutAPP(activity, "logOutWithIMMessagePush");
                ChatUserManager.jumpToLogin(activity);
                EventBusManager.post(new ActionAPPLogout());
                finish();
            }

            @Override
            public void onBottomClick() {
                ChatH5Util.openUrl(activity, "ctrip://wireless");
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }
}
