/*
 * Shows the settings page for a one-to-one chat partner: the partner's nickname and avatar, a
 * switch that blocks their messages, an avatar tap that opens a chat, and a button that deletes
 * the conversation. The partner id and business type come from the launching intent. Each onResume
 * does three things: it refreshes the profile from the chat client, queues the avatar on a
 * main-thread handler, and starts a worker thread that reads the remote blacklist, stores the
 * result in the local tables and hands the switch update back to the UI thread. Flipping the
 * switch sends a mute request. Without a network, or when the request fails, the switch is flipped
 * back.
 */
package ctrip.android.chat.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ctrip.android.asyncimageloader.core.DisplayImageOptions;
import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.model.CTChatUserInfo;
import com.ctrip.im.orm.ConversationRecord;
import com.ctrip.im.orm.UserBlackListRecord;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.user.UserBlackList;
import com.ctrip.im.utils.CTChatLogWriteUtil;
import com.ctrip.im.utils.ConnectivityUtil;

import ctrip.android.activity.CtripBaseActivityV2;
import ctrip.android.chat.R;
import ctrip.android.chat.bus.CTChatClientProxy;
import ctrip.android.chat.utils.ChatHelper;
import ctrip.android.chat.utils.ChatNavigator;
import ctrip.android.chat.utils.ChatSession;
import ctrip.android.chat.utils.ChatUrls;
import ctrip.base.logical.component.widget.CtripSettingSwitchBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMessageSetActivity extends CtripBaseActivityV2 implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private String partnerId; // 好友id

    private int bizType; // 业务id

    private TextView nickNameView; // 昵称控件

    private ImageView avatarView; // 头像控件

    private CtripSettingSwitchBar blockSwitch; // 屏蔽消息开关
    /**
     * Set true only while this class flips the switch back itself, so onCheckedChanged returns at
     * once instead of treating the revert as a user change and sending another mute request.
     */
    private boolean revertingSwitch = false;

    private DisplayImageOptions.Builder imageOptionsBuilder; // 图片加载参数

    /**
     * Set on the first blacklist check, so the time since startTime is logged once per activity
     * instance even though every onResume checks again.
     */
    private boolean pageLogged = false; // 页面性能日志

    private long startTime;// 页面启动时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_message_set);
        // Taken before the views are built, so the performance entry written after the first
        // blacklist fetch covers everything from here to the end of that fetch.
        startTime = System.currentTimeMillis();
        initViews();
        this.PageCode = "IM_singlesetting";
        // Runs after initViews because partnerId is only read from the intent there.
        this.PageDescription = "ownerId:" + ChatSession.getOwnerId() + "partnerId:" + partnerId;
    }

    /**
     * 初始化View
     */
    private void initViews() {
        Intent intent = this.getIntent();
        // Without a "uid" extra partnerId stays null; bizType defaults to 0 and is later passed as
        // text, e.g. "0", when opening a chat.
        partnerId = intent.getStringExtra("uid");
        bizType = intent.getIntExtra("bizType", 0);
        nickNameView = (TextView) findViewById(R.id.chat_message_set_uid);
        avatarView = (ImageView) findViewById(R.id.chat_message_set_userimage);
        avatarView.setOnClickListener(this);
        blockSwitch = (CtripSettingSwitchBar) findViewById(R.id.chat_message_set_prevent);
        ((View) findViewById(R.id.chat_message_set_back_button)).setOnClickListener(this);
        ((View) findViewById(R.id.chat_exit_button)).setOnClickListener(this);

        blockSwitch.setOnCheckdChangeListener(this);

        initImageOptions();
    }

    /*
     * 初始化图片加载选项
     */
    private void initImageOptions() {
        imageOptionsBuilder = new DisplayImageOptions.Builder();
        // 设置图片在下载期间显示的图片
        imageOptionsBuilder.showStubImage(R.drawable.chat_user_icon_default)
                // 设置图片Uri为空或是错误的时候显示的图片
                .showImageForEmptyUri(R.drawable.chat_user_icon_default)
                // 设置图片加载/解码过程中错误时候显示的图片
                .showImageOnFail(R.drawable.chat_user_icon_default)
                // 设置下载的图片是否缓存在内存中
                .cacheInMemory(true)
                // 设置下载的图片是否缓存在SD卡中
                .cacheOnDisc(true)
                // 设置照片压缩格式
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    protected void onResume() {
        super.onResume();

        String userNick = null;
        String userAvatar = "";
        // Profile lookups go through the client named "ct_chat". With no profile the nick stays
        // null and the avatar URL stays empty, so the avatar view is left as it is.
        CTChatUserInfo userInfo = CTChatClientProxy.getInstance("ct_chat").getUserInfo(partnerId);
        if (null != userInfo) {
            userNick = userInfo.getNick();
            userAvatar = userInfo.getPortraitUrl();
        }

        // A null or empty nickname falls back to the display name that ChatHelper derives from the
        // partner id.
        if (TextUtils.isEmpty(userNick)) {
            nickNameView.setText(ChatHelper.getDisplayName(partnerId));
        } else {
            nickNameView.setText(userNick);
        }
        loadAvatar(avatarView, userAvatar);

        // Runs on every resume, so returning to the page re-reads the server list and resyncs the
        // switch.
        checkBlackList();
    }

    private void loadAvatar(ImageView imageView, String avatarUrl) {
        // A null or empty URL sends nothing, so the image view keeps whatever it already shows.
        if (!TextUtils.isEmpty(avatarUrl)) {
            // The view goes in obj and the URL goes in the data bundle under "url"; handleMessage
            // reads both back for what 0.
            Message msg = new Message();
            msg.what = 0;
            msg.obj = imageView;
            Bundle bundle = new Bundle();
            bundle.putString("url", avatarUrl);
            msg.setData(bundle);
            imageHandler.sendMessage(msg);
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it binds to that
     * thread's looper, the main one, and the image display calls run there.
     */
    private Handler imageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String imgUrl = msg.getData().getString("url");
                    ImageView imageView = (ImageView) msg.obj;
                    // Options are built afresh for each message: the default user icon shows while
                    // loading, for an empty URL and on failure, and bitmaps are cached in memory
                    // and on disc as RGB_565.
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    // 设置图片在下载期间显示的图片
                    builder.showStubImage(R.drawable.chat_user_icon_default)
                            // 设置图片Uri为空或是错误的时候显示的图片
                            .showImageForEmptyUri(R.drawable.chat_user_icon_default)
                            // 设置图片加载/解码过程中错误时候显示的图片
                            .showImageOnFail(R.drawable.chat_user_icon_default)
                            // 设置下载的图片是否缓存在内存中
                            .cacheInMemory(true)
                            // 设置下载的图片是否缓存在SD卡中
                            .cacheOnDisc(true)
                            // 设置照片压缩格式
                            .bitmapConfig(Bitmap.Config.RGB_565).build();

                    ImageLoader.getInstance().displayImage(imgUrl, imageView, builder.build());
                    break;
            }
        }
    };

    private void checkBlackList() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The fetch runs on this worker thread, and so do the database writes below; only
                // the switch update is posted to the UI thread.
                String blackListUrl = ChatUrls.blackListUrl(ChatSession.getOwnerId());
                String venusResult = ChatUrls.fetchBlackList(blackListUrl);
                if (!pageLogged) {
                    CTChatLogWriteUtil.logPagePerformance("UserMessageSetActivity", startTime);
                    pageLogged = true;
                }
                // An empty response changes nothing: neither the stored state nor the switch is
                // touched. A parse failure, by contrast, reads the local record.
                if (!TextUtils.isEmpty(venusResult)) {
                    try {
                        JSONObject mainObject = new JSONObject(venusResult);
                        // getJSONArray throws JSONException when "list" is missing or is not an
                        // array, which falls through to the local fallback in the catch.
                        JSONArray arrays = mainObject.getJSONArray("list");
                        if (arrays != null) {
                            // 遍历所有拉取
                            int length = arrays.length();
                            // Ids match case-insensitively. A match stores and shows 1 and stops
                            // the loop; reaching the last index without a match stores and shows
                            // 0. For list ["a","b"], partner "B" gives 1 at i=1, and partner "c"
                            // gives 0 at i=1. An empty list runs no iteration and changes nothing.
                            for (int i = 0; i < length; i++) {
                                if (partnerId.equalsIgnoreCase(arrays.get(i).toString())) {
                                    saveBlackState(1);
                                    setSwitchState(1);
                                    break;
                                }
                                if(i == (arrays.length() - 1)){
                                    saveBlackState(0);
                                    setSwitchState(0);
                                }
                            }
                        } else {
                            loadLocalBlackState();
                        }
                    } catch (JSONException e) {
                        // 读本地
                        loadLocalBlackState();
                    }
                }
            }
        }).start();
    }

    /**
     * Posts to the UI thread, so it can be called from the worker thread or from the mute
     * callback; 1 checks the switch and any other value clears it.
     */
    private void setSwitchState(final int state) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (null != blockSwitch) {
                    blockSwitch.setSwitchChecked(state == 1);
                }
            }
        });

    }

    /**
     * Writes the state in two places: a blacklist row from owner to partner holding the raw
     * status, and the conversation's block flag, which is true only for status 1.
     */
    private void saveBlackState(int blackState) {
        UserBlackList u = new UserBlackList();
        u.setFrom(ChatSession.getOwnerId());
        u.setTo(partnerId);
        u.setStatus(blackState);
        UserBlackListRecord.insertUserBlackList(this, "", u);
        ConversationRecord.updateBlockState(getApplicationContext(), blackState == 1,
                ChatSession.getOwnerId(), partnerId);
    }

    /**
     * Reads the stored owner-to-partner row, using 0 when none exists. It then writes the value
     * back through saveBlackState, so the conversation flag matches, and shows it on the switch.
     */
    private void loadLocalBlackState() {
        int blackStatus = 0;
        UserBlackList u = UserBlackListRecord.getUserBlackList(this, "", ChatSession.getOwnerId(), partnerId);
        if (u != null) {
            blackStatus = u.getStatus();
        }
        saveBlackState(blackStatus);
        setSwitchState(blackStatus);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.chat_message_set_userimage) {
            // The ids are compared case-insensitively. Tapping one's own avatar opens the chat in
            // "self" mode with no partner or biz type.
            if (!ChatSession.getOwnerId().toLowerCase().equalsIgnoreCase(partnerId)) {
                ChatNavigator.openChat(this, partnerId, "" + bizType, "other");
            } else {
                // 本人
                ChatNavigator.openChat(this, null, null, "self");
            }
        } else if (v.getId() == R.id.chat_message_set_back_button) {
            this.finish();
        } else if (v.getId() == R.id.chat_exit_button) {
            // The cancel button only closes the dialog; the commit button does the deletion on a
            // new thread.
            new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.chat_group_exit).toString())
                    .setNegativeButton(getResources().getString(R.string.chat_cancel).toString(), null)
                    .setPositiveButton(getResources().getString(R.string.chat_commit).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String ownerId = ChatSession.getOwnerId().toLowerCase();
                                    String sequenceNo = partnerId;

                                    // Deletes only when the partner is not the owner. It removes
                                    // the owner's message records for the partner id, starts the
                                    // latest-conversations screen and finishes this page.
                                    if (!ownerId.equalsIgnoreCase(partnerId)) {
                                        UserMessageRecord.deleteMessageRecord(UserMessageSetActivity.this, ChatSession.getOwnerId(), sequenceNo);
                                        Intent goRtn = new Intent(UserMessageSetActivity.this, LatestActivity.class);
                                        startActivity(goRtn);
                                        finish();
                                    } else {
                                        // Toast 只能在主线程显示
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(UserMessageSetActivity.this, "删除退出失败", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        if (revertingSwitch) {
            return;
        }
        // Without a network no request is sent. The switch is flipped back inside the guard so the
        // listener ignores that change, and a long toast asks the user to check the network.
        if (!ConnectivityUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.please_check_network, Toast.LENGTH_LONG).show();
            revertingSwitch = true;
            blockSwitch.setSwitchChecked(!isChecked);
            revertingSwitch = false;
            return;
        }
        // true asks the client to mute the partner and false to unmute. Both result branches go
        // through the UI thread, since the callback's thread is not fixed here.
        CTChatClientProxy.getInstance("ct_chat").mutePrivate(partnerId, isChecked, new CTChatResultCallBack() {

            @Override
            public void onResult(CTChatResultCallBack.ErrorCode errorCode, Object result, Exception exception) {
                if (ErrorCode.SUCCESS == errorCode) {
                    // On success the switch is set again to the requested state through the UI
                    // thread.
                    setSwitchState(isChecked ? 1 : 0);
                } else {
                    UserMessageSetActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reverts under the guard and picks the add or remove failure message
                            // from the state the user asked for.
                            revertingSwitch = true;
                            blockSwitch.setSwitchChecked(!isChecked);
                            revertingSwitch = false;
                            Toast.makeText(getApplicationContext(), isChecked ? R.string.add_black_fail : R.string.rm_black_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
