/*
 * Declares the settings-screen contract for a one-to-one chat: View shows user info, the block
 * switch and a waiting dialog, and Presenter handles back navigation, block toggles and loading
 * user info.
 */
package ctrip.android.imkit.contract;

import ctrip.android.imkit.viewmodel.ChatSettingViewModel;

public interface ChatSettingContract {
    interface View extends BaseView {
        void refreshDialog(boolean needShowWaiting);
        void setBlockChecked(final boolean st);

        void showUserInfo(ChatSettingViewModel viewModel);

        void back();
    }

    interface Presenter extends BasePresenter {
        /**
         * android.view.View is fully qualified because the nested interface named View shadows
         * that simple name here.
         */
        void back(android.view.View v);

        void topBlockChanged(android.view.View v, boolean check);

        void messageBlockChanged(android.view.View v);

        void loadUserInfo();

        String getEncryptUid(String uid);
    }
}
