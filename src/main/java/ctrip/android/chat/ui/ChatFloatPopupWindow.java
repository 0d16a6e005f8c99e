/*
 * Shows a small popup under an anchor view with the avatar of the user whose uid is
 * GroupChatActivity.pendingText, and hides it one second after the last show call. The constructor
 * inflates the layout, loads both animations and starts an async user-info request. The request's
 * callback passes the avatar URL to the handler, so the image is displayed on the handler's
 * thread. show queues a what-1 message that calls hide, which plays the disappear animation and
 * dismisses only if no newer hide is queued, so repeated show calls keep the popup up.
 */
package ctrip.android.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.android.chat.R;
import ctrip.android.chat.response.UserDetailResponse;
import ctrip.android.chat.utils.ChatUtils;
import ctrip.android.chat.utils.TraceLogger;
import ctrip.business.commhttpclient.CtripHTTPCallback;
import ctrip.business.commhttpclient.CtripHTTPClient;
import ctrip.business.controller.CtripConfig;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class ChatFloatPopupWindow extends PopupWindow {
    private View floatView;
    private View avatarView;

    private Animation appearAnimation;
    private Animation disappearAnimation;

    /**
     * Created with no Looper argument, so it is bound to the Looper of the thread that builds the
     * popup; what 0 displays an avatar and what 1 starts the hide.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // loadAvatar puts the URL in the message Bundle and the target ImageView in obj.
                String url = msg.getData().getString("url");
                ImageView view = (ImageView) msg.obj;
                ImageLoader.getInstance().displayImage(url, view);
                break;
            case 1:
                hide();
                break;
            }
        }
    };

    public ChatFloatPopupWindow(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        floatView = inflater.inflate(R.layout.chat_floatview, null);
        avatarView = floatView.findViewById(R.id.chat_float_pop_avatar);

        setContentView(floatView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        update();

        appearAnimation = AnimationUtils.loadAnimation(context, R.anim.chat_pop_appear);
        disappearAnimation = AnimationUtils.loadAnimation(context, R.anim.chat_pop_disappear);

        // The request is sent once per instance, not per show, so the avatar may arrive after the
        // popup is shown, or never.
        loadAvatar((ImageView) avatarView, GroupChatActivity.pendingText);
    }

    /**
     * The appear animation runs only when not already showing. Every call replaces any pending
     * hide with a new one after 1000 ms.
     */
    public void show(View view) {
        if (!isShowing()) {
            showAsDropDown(view, 0, 0);
            floatView.startAnimation(appearAnimation);
        }
        // Removing first keeps at most one pending hide, so the 1000 ms delay restarts from the
        // latest call.
        handler.removeMessages(1);
        Message msg = new Message();
        msg.what = 1;
        handler.sendMessageDelayed(msg, 1000);
    }

    public void hide() {
        // The listener is replaced on each hide, so only the latest one decides whether to
        // dismiss.
        disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A show during the animation queued a new hide and keeps the popup.
                if (!handler.hasMessages(1)) {
                    dismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        floatView.startAnimation(disappearAnimation);
    }

    private void loadAvatar(final ImageView imageView, final String uid) {
        CtripHTTPClient client = CtripHTTPClient.getNewClient();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("uid", uid);
        // The request body is a JSON object holding the single uid entry.
        JSONObject jsonObject = ChatUtils.mapToJson(params);
        client.asyncPost(CtripConfig.USER_INFO_URL_PREFIX + "GetUserInfoByUid.json", jsonObject.toString(), new CtripHTTPCallback() {

            @Override
            public void onFailure(Request request, IOException e) {
                // On failure the code only logs a trace, so the avatar view keeps whatever its
                // layout shows.
                TraceLogger.logTrace("o_chat_userinfofailure", "type:normal|userid:" + uid);
            }

            @Override
            public void onResponse(Response response) {
                // The empty catch takes any exception from reading, decoding or parsing the body,
                // and no avatar is shown.
                try {
                    TraceLogger.logTrace("o_chat_userinfosuccess", "type:normal|userid:" + uid);
                    byte[] responseBytes = response.body().bytes();
                    String json = new String(responseBytes, "utf-8");
                    UserDetailResponse responseModel = UserDetailResponse.parse(json);
                    // A what-0 message is sent only when the response parses and reports success,
                    // the user detail has a uid, and the avatar URL is non-empty.
                    if (responseModel != null && responseModel.isSuccess()) {
                        UserDetailResponse.UserDetail userDetail = responseModel.getUserDetail();
                        if (userDetail != null && userDetail.hasUid()) {
                            String avatar = userDetail.toUserInfo(0).getAvatar();
                            // 显示用户头像
                            if (!TextUtils.isEmpty(avatar)) {
                                Message msg = new Message();
                                msg.what = 0;
                                msg.obj = imageView;
                                Bundle bundle = new Bundle();
                                bundle.putString("url", avatar);
                                msg.setData(bundle);
                                // The URL is sent to the handler rather than displayed here, so
                                // the ImageLoader call runs on the handler's thread and not on the
                                // callback's.
                                handler.sendMessage(msg);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }
}
