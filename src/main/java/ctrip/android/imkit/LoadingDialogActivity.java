/*
 * Hosts a loading dialog fragment in its own activity so that loading can show on its own screen.
 * onCreate stores the instance in BaseActivity.loadingInstance, reads the tip extra and shows the
 * dialog; finishLoading hides it and closes the activity with the splash animations. Whenever
 * IMLoadingManager says loading may not be shown, refreshLoading finishes the activity instead.
 */
package ctrip.android.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.manager.IMLoadingManager;
import ctrip.android.imkit.widget.LoadingDialogFragment;

/**
 * @brief  loading画面のページ（新しいループダイアログページ）
 */
public class LoadingDialogActivity extends FragmentActivity{
    private static final String LOADING_TIP  = "loadingTip";//ループダイアログの説明

    private LoadingDialogFragment mDialogFragment;
    private String loadingTip; //ループダイアログの説明

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a static field of BaseActivity, so this activity can be reached without holding
        // a reference to it.
        BaseActivity.loadingInstance = this;

        Intent i = getIntent();
        if(i!=null){
            loadingTip = i.getStringExtra(LOADING_TIP);
        }

        refreshLoading(this,true);

        ChatStatusBarUtil.resumeStatusBarColor(this, 0xffffff ,true);
    }

    private void refreshLoading(Context context,boolean isShow) {

        // This check runs first for both show and hide; when it fails the activity just finishes.
        if (!IMLoadingManager.canShowLoading()) {
            finish();
            return;
        }

        if (context == null || !(context instanceof Activity)) {
            return;
        }

        if (isShow) {
            // The fragment is created once and reused; cancelling it closes this activity with the
            // splash animations.
            if(mDialogFragment==null){
                mDialogFragment = new LoadingDialogFragment(context, R.style.Theme_LoadingDialogNoDim);
                mDialogFragment.setOnDialogCanceled(new LoadingDialogFragment.OnDialogCanceled() {
                    @Override
                    public void onCancel() {
                        finish();
                        overridePendingTransition(ctrip.business.R.anim.common_anim_splash_in, ctrip.business.R.anim.common_anim_splash_out);
                    }
                });
            }
            LoadingDialogFragment.refreshDialog(context,mDialogFragment,true);
        } else {
            if(null != mDialogFragment){
                LoadingDialogFragment.refreshDialog(context,mDialogFragment,false);
            }
        }
    }

    public void finishLoading(){
        // The dialog is hidden before the activity finishes.
        refreshLoading(LoadingDialogActivity.this,false);

        LoadingDialogActivity.this.finish();
        overridePendingTransition(ctrip.business.R.anim.common_anim_splash_in, ctrip.business.R.anim.common_anim_splash_out);
    }
}
