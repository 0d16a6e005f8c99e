/*
 * Fetches a conversation's info and jumps to the page it links to. The intent supplies the job
 * code, which defaults to the thread-info request, and the thread id; every onResume shows the
 * loading dialog and runs the job again. The result picks the native link first, then the hybrid
 * link, then the H5 link, and opens it through ChatH5Util. A failed call, an exception or a
 * missing link shows an error toast and finishes the activity.
 */
package ctrip.android.imkit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.IMLoadingManager;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.model.IMThreadInfo;

/**
 * @description 会话转跳选择器
 * @notice 通过 getIntent().getIntExtra("what", ...) 获取到 {@link #what} 决定跳转时候需要加载的页面
 */

public class ThreadJumpActivity extends BaseActivity {
    /**
     * 获取会话信息
     */
    public static final int WHAT_REQUEST_THREAD_INFO = 1001;


    private int what;
    private String threadId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imkit_activity_thread_jump);
        // setup data
        setupData();
    }

    /**
     * setup data
     *
     */
    private void setupData() {
        Intent intent = getIntent();
        // A missing extra defaults to WHAT_REQUEST_THREAD_INFO, the only code that doJob handles.
        what = intent.getIntExtra("what", WHAT_REQUEST_THREAD_INFO);
        threadId = intent.getStringExtra("threadId");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen fetches the info again.
        IMLoadingManager.instance().refreshLoadingDialog(this, true);
        doJob();
    }

    private void doJob() {
        switch (what) {
            case WHAT_REQUEST_THREAD_INFO:
                getThreadInfo();
                break;
            default:
                // Any other code runs no job.
                break;
        }
    }

    /**
     * SDKを通して会話情報を取得する
     *
     */
    private void getThreadInfo() {
        try {
            IMSDK.getService(IMConversationService.class).fetchThreadInfo(threadId, new IMResultCallBack<IMThreadInfo>() {
                @Override
                public void onResult(ErrorCode errorCode, IMThreadInfo data, Exception e) {
                    handleResult(errorCode, data, e);
                }

                public void handleResult(ErrorCode errorCode, IMThreadInfo data, Exception e) {
                    if (errorCode == ErrorCode.SUCCESS) {
                        if (data != null) {
                            String jumpUrl;
                            // Links are tried in the order native, hybrid, H5; an empty string
                            // counts as missing.
                            if (!TextUtils.isEmpty(data.getNativeLink())) {
                                jumpUrl = data.getNativeLink();
                            } else if (!TextUtils.isEmpty(data.getHybridLink())) {
                                jumpUrl = data.getHybridLink();
                            } else {
                                jumpUrl = data.getH5Link();
                            }
                            // ジャンプ先がない場合は、情報を返すためのエラー情報がポップアップ表示されます
                            if (TextUtils.isEmpty(jumpUrl)) {
                                showNetError();
                            } else {
                                // The activity finishes before the target page opens, so it is not
                                // left behind the target.
                                finish();
                                forwardTargetPage(jumpUrl);
                            }
                        }
                    } else {
                        showNetError();
                    }
                }
            });
        } catch (Exception e) {
            // An exception while getting the service or starting the fetch takes the same error
            // path as a failed result.
            e.printStackTrace();
            showNetError();
        }
    }

    /**
     * ネットワークのエラーを表示します。
     *
     */
    private void showNetError() {

        ChatCommonUtil.showCommonErrorToast();

        // The error toast is followed by finishing, so this screen never stays open after a
        // failure.
        finish();
    }

    private void forwardTargetPage(String jumpUrl) {
        if (!TextUtils.isEmpty(jumpUrl)) {
            // The empty check repeats the caller's guard so that an empty URL is never opened.
            ChatH5Util.openUrl(this,jumpUrl, "");
        }
    }
}
