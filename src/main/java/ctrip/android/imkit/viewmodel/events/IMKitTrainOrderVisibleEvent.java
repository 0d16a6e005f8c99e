package ctrip.android.imkit.viewmodel.events;

import ctrip.android.imkit.viewmodel.ChatQAMultiModel;

/**
 * The train QA card with order rows came on screen (show true) or left it (show false).
 */
public class IMKitTrainOrderVisibleEvent {
    private boolean show;
    private ChatQAMultiModel qaFakeModel;

    public IMKitTrainOrderVisibleEvent(boolean show, ChatQAMultiModel qaFakeModel) {
        this.show = show;
        this.qaFakeModel = qaFakeModel;
    }

    public boolean isShow() {
        return show;
    }

    public ChatQAMultiModel getQaFakeModel() {
        return qaFakeModel;
    }
}
