/*
 * Base activity for the IM screens. Before the platform onCreate runs, it dismisses any loading
 * screen left in the shared static, and it then registers with the event bus so its @Subscribe
 * handlers get events until onDestroy unregisters them. A successful file-chooser result becomes a
 * file path that is posted as an event, or a notice is shown when that file type cannot be sent.
 */
package ctrip.android.imkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import ctrip.android.basebusiness.activity.CtripBaseActivity;
import ctrip.android.imkit.fragment.BaseFragment;
import ctrip.android.imkit.manager.FragmentExChangeManager;
import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.viewmodel.events.ActionAPPLogout;
import ctrip.android.imkit.viewmodel.events.ActionFileChooseEvent;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.StringResUtil;

import org.greenrobot.eventbus.Subscribe;

public class BaseActivity extends CtripBaseActivity {

    /**
     * Static so that any IM activity can close the loading screen. clearLoading nulls it after
     * finishing it, so each loading screen is finished at most once.
     */
    public static LoadingDialogActivity loadingInstance;

    @SuppressWarnings("unchecked")
    public <T extends View> T $(View parent, @IdRes int id) {
        return (T) parent.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T $(Activity parent, @IdRes int id) {
        return (T) parent.findViewById(id);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // 先干掉残留的loading页面
        clearLoading();

        super.onCreate(savedInstanceState);

        // Must be matched by the unregister in onDestroy, or the bus keeps delivering events to a
        // destroyed activity.
        EventBusManager.register(this);
    }

    public static void clearLoading() {
        if (BaseActivity.loadingInstance != null) {
            BaseActivity.loadingInstance.finishLoading();
            BaseActivity.loadingInstance = null;
        }
    }

    /**
     * 添加Fragment
     *
     * @param fragment
     */
    protected void addFragment(BaseFragment fragment) {
        FragmentExChangeManager.addFragment(getSupportFragmentManager(), fragment, false);
    }

    @Override
    protected void onDestroy() {
        EventBusManager.unregister(this);
        super.onDestroy();
    }

    /**
     * 账户已被登出的时候，finish掉当前页面
     * @param event
     */
    @Subscribe
    public void onEvent(ActionAPPLogout event) {
        // Subclasses inherit this handler, so every open IM screen closes when the logout event is
        // posted.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or empty result is ignored for every request code.
        if (data == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // 选择文件
            case Constants.REQ_CODE_CHOOSE_FILE:
                // The content URI is resolved to a file path, and the send check runs on that
                // path's file type.
                String filePath = FileUtil.getPathFromContentUri(this, data.getData());
                if (!FileUtil.canSendFile(FileUtil.getFileType(filePath))) {
                    IMDialogHelper.showNotify(this,
                            StringResUtil.getString(this, R.string.key_im_servicechat_filenotsupport), null);
                    return;
                }
                // Posted only after the type check passes; subscribers elsewhere act on the path,
                // and this activity does nothing more with it.
                EventBusManager.post(new ActionFileChooseEvent(filePath));
                break;
            default:
                break;
        }
    }
}
