/*
 * Runs the screen for one group conversation. It reads the group id from the launching intent,
 * binds the views, shows cached group data and then refreshes that data from a group-info web
 * request. It keeps an in-memory message list that it rebuilds with time separators whenever
 * messages are loaded, received, sent or deleted. Outgoing text, mention, image, location, audio
 * and forwarded messages all go through sendChatMessage, which shows each message as sending
 * before the chat client reports back. Panel and keyboard switches are queued as numbered messages
 * on a main-thread Handler, so the switches one click posts run in the order they were posted.
 */
package ctrip.android.chat.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ctrip.android.asyncimageloader.core.DisplayImageOptions;
import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.im.callback.CTChatAudioFinishRecorderCallBack;
import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.callback.CTChatSendMessageCallBack;
import com.ctrip.im.chatenum.ConversationType;
import com.ctrip.im.chatenum.MessageSendStatus;
import com.ctrip.im.chatenum.SysMessageType;
import com.ctrip.im.listener.OnConnectionStatusChangedListener;
import com.ctrip.im.listener.OnReceiveMessageListener;
import com.ctrip.im.message.CTChatMessageBuilder;
import com.ctrip.im.model.CTChatAudioMessage;
import com.ctrip.im.model.CTChatCardMessage;
import com.ctrip.im.model.CTChatCustomMessage;
import com.ctrip.im.model.CTChatGroupInfo;
import com.ctrip.im.model.CTChatGroupMember;
import com.ctrip.im.model.CTChatImageMessage;
import com.ctrip.im.model.CTChatLocationMessage;
import com.ctrip.im.model.CTChatRemindMessage;
import com.ctrip.im.model.CTChatSysMessage;
import com.ctrip.im.model.CTChatTextMessage;
import com.ctrip.im.model.CTChatUserInfo;
import com.ctrip.im.service.CTChatMessage;
import com.ctrip.im.service.CTConversationInfo;
import com.ctrip.im.utils.CTChatLogWriteUtil;
import com.ctrip.im.utils.StringUtil;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.android.activity.manager.CtripH5Manager;
import ctrip.android.chat.R;
import ctrip.android.chat.adapter.ChatAdapter;
import ctrip.android.chat.bus.CTChatClientProxy;
import ctrip.android.chat.ui.pull2refresh.XListView;
import ctrip.android.chat.utils.ChatLogger;
import ctrip.android.chat.utils.ChatSession;
import ctrip.android.chat.utils.ChatUrls;
import ctrip.android.chat.utils.BitmapUtil;
import ctrip.android.chat.utils.ChatConfigUtil;
import ctrip.android.chat.utils.SettingUtil;
import ctrip.android.chat.utils.ChatTimeUtil;
import ctrip.android.chat.utils.ChatHelper;
import ctrip.android.chat.widget.AudioRecordButton;
import ctrip.android.chat.widget.ChatEditText;
import ctrip.android.chat.widget.ResizeLayout;
import ctrip.android.view.gallery.GalleryView;
import ctrip.base.core.util.CheckDoubleClick;
import ctrip.base.core.util.permission.PermissionListener;
import ctrip.base.core.util.permission.PermissionsDispatcher;
import ctrip.base.logical.picupload.ImagePicker;
import ctrip.base.logical.picupload.ImagePickerCallback;
import ctrip.base.logical.util.CtripActionLogUtil;
import ctrip.business.commhttpclient.CtripHTTPCallback;
import ctrip.business.commhttpclient.CtripHTTPClient;
import ctrip.foundation.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.LogUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members such as chatEditText, container, inputMethodManager, listContainer and hideKeyboard are
 * not declared in this class and are inherited from BaseChatActivity. This class adds the
 * group-specific sending, loading, header and notice logic.
 */
public class GroupChatActivity extends BaseChatActivity {
	/**
	 * Cleared by Handler case 1 right after the group menu popup is shown.
	 */
	public static boolean sAutoRefresh = false;
	public static String sSharedText = "";
	private String groupId;
	private String groupName;
	/**
	 * Starts as the intent's "gtype" extra, or 1000 when that extra is absent. Cached group info
	 * overwrites it, and the web response overwrites it again. The values 1001 and 1002 select
	 * different tool-icon and notice layouts in updateRecommendVisibility.
	 */
	private int groupType; // 群的类型
	private TextView titleText;
	private ImageView blockIcon;
	/**
	 * toolIcon and toolIconAlt are bound to the same view id in bindViews, so changing the
	 * visibility of toolIconAlt also changes the view that Handler case 1 uses as the popup
	 * anchor.
	 */
	private ImageView toolIcon; // 内部小工具按钮
	private ImageView toolIconAlt; // 内部小工具按钮
	private ImageView detailButton; // 详情按钮
	private TextView noticeText; // 显示群通告标题
	private String bulletin; // 群通告
	private String bulletinTitle; // 群通告标题
	private View backButton; // 返回
	private Button sendButton;
	private XListView messageListView;
	private ImageView recommendButton; // 荐才
	private ImageView noticeCloseButton; // 通告关闭

	private RelativeLayout noticeLayout; // 通告
	private ImageButton cameraButton; // 摄像头按钮
	private ImageButton pictureButton; // 图片按钮
	private ImageButton locationButton;// 地址按钮
	private ImageButton moreButton; // 更多
	private RelativeLayout moreChooseLayout;// 更多布局
	private ResizeLayout resizeLayout;
	private AudioRecordButton audioRecordButton;
	private ImageView voiceToggleButton;

	private GroupMenuHelper popupHelper;
	/**
	 * Both flags become 1 when the cached extend JSON lacks their keys or cannot be parsed. They
	 * become 0 when the web response's butype object lacks them, because optInt defaults to 0
	 * there.
	 */
	private int travelGroupFlag = 0; // 旅行群标识
	private int themeGroupFlag = 0; // 主题群标识
	/**
	 * Read from "_director" in the cached extend JSON or from "director" in the web response.
	 * isDirector is reassigned only when this id is non-empty, to whether it matches the signed-in
	 * user ignoring case; an empty id leaves the previous value.
	 */
	private String directorId; // 主导者标识
	private boolean isDirector = false;
	private ChatAdapter chatAdapter; // 消息列表对应的适配器
	/**
	 * Holds the displayed rows: real messages plus synthetic SYS_TIME_DEFAULT separators between
	 * them. refreshMessages replaces this reference on every rebuild, so a reference taken before
	 * a rebuild no longer points at the list the adapter shows.
	 */
	private List<CTChatMessage> messageList = new ArrayList<CTChatMessage>();
	private ImagePicker imagePicker = null;// 拍照及选图
	/**
	 * True from onCreate until the first window focus change, or until onStop.
	 */
	private boolean firstFocus; // 标识是否是第一次获得焦点
	private boolean noticeDismissed = false; // 标记群公告是否被关闭
	/**
	 * Holds the nicks inserted as mentions, in insertion order, and mentionIdMap maps each nick to
	 * a user id. sendText turns the nicks still present in the text into mentionedIds, then clears
	 * all three collections.
	 */
	private List<String> mentionNames = new ArrayList<String>();
	private HashMap<String, Object> mentionIdMap = new HashMap<String, Object>();
	private List<String> mentionedIds = new ArrayList<String>();
	/**
	 * appendMessage reads this when it rebuilds the list. Sends, taps on the input and the
	 * keyboard appearing set it true; a resend sets it false.
	 */
	private boolean autoScroll = false; //是否自动滚动到消息列表的最下方
	private CTConversationInfo conversationInfo = null; //会话信息
	private boolean fromCamera = false;
	/**
	 * Holds the received time of the last separator inserted, or -1 before any, so the first
	 * message gets a separator whenever its time is more than 60000 ms past -1.
	 */
	long lastMessageTime = -1; // 上一个时间分隔的时间，相邻消息间隔超过一分钟时插入时间
	private HistoryLoader historyLoader = new HistoryLoader();// 下拉加载历史消息
	/**
	 * Created on the thread that constructs the activity, so its cases run on the main thread.
	 * Clicks post several codes in a row. The emoji button, for example, posts 16, 3, 4 and 8:
	 * return to keyboard mode, hide the soft keyboard, hide the more panel, then toggle the emoji
	 * panel. Codes 0, 2 and 18 carry a view in obj and their extras in the data Bundle.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// The avatar comes from the Bundle's "url". An empty URL shows the default icon
			// directly, and a failed load falls back to the same drawable.
			case 0:// 显示组员头像
				Bundle userBundle = msg.getData();
				String avatarUrl = userBundle.getString("url");
				ImageView photo = (ImageView) msg.obj;
				if (!TextUtils.isEmpty(avatarUrl)) {
					// build() is called here and again inside displayImage; only the second result
					// is passed to the loader.
					DisplayImageOptions.Builder imageBuidler = new DisplayImageOptions.Builder();
					imageBuidler.showImageForEmptyUri(R.drawable.chat_user_icon_default).showImageOnFail(R.drawable.chat_user_icon_default)
							.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
					ImageLoader.getInstance().displayImage(avatarUrl, photo, imageBuidler.build());
				} else {
					photo.setImageDrawable(getResources().getDrawable(R.drawable.chat_user_icon_default));
				}
				break;
			case 1:
				popupHelper.show(toolIcon);
				sAutoRefresh = false;
				break;
			case 2:
				// 显示图片
				Bundle tripBundle = msg.getData();
				String tripUrl = tripBundle.getString("url");
				ImageView tripPhoto = (ImageView) msg.obj;
				tripPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
				DisplayImageOptions tripImageOption = new DisplayImageOptions.Builder()
						.showImageOnLoading(2130837716).cacheInMemory(true).cacheOnDisc(true)
						.bitmapConfig(Bitmap.Config.RGB_565).build();
				ImageLoader.getInstance().displayImage(tripUrl, tripPhoto, tripImageOption);
				break;
			case 3:
				// Hides the keyboard only when the window's soft-input mode is not the hidden
				// state and some view has focus, because the window token comes from the focused
				// view.
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			// Hides the panel and its ll_chat_send_group_msg_moreChoose view together, then
			// requestLayout asks for a fresh layout pass after the hide.
			case 4:
				// 隐藏更多布局面板
				if (moreChooseLayout.getVisibility() == View.VISIBLE) {
					moreChooseLayout.setVisibility(View.GONE);
					findViewById(R.id.ll_chat_send_group_msg_moreChoose).setVisibility(View.GONE);
					findViewById(R.id.ll_chat_send_group_msg_moreChoose).requestLayout();
				}
				break;
			case 6: // 显示emoji
				if (container != null && container.getVisibility() == View.GONE) {
					container.setVisibility(View.VISIBLE);
				}
				break;
			case 7: // 隐藏emoji面板
				if (container != null && container.getVisibility() == View.VISIBLE) {
					container.setVisibility(View.GONE);
				}
				break;
			case 8:// 切换emoji面板
				if (container != null) {
					if (container.getVisibility() == View.VISIBLE)
						container.setVisibility(View.GONE);
					else
						container.setVisibility(View.VISIBLE);
				}
				break;
			// Toggles the more panel and its companion view as a pair, so within this case they
			// always end with the same visibility.
			case 9:// 切换更多按钮面板
				if (moreChooseLayout.getVisibility() == View.VISIBLE) {
					moreChooseLayout.setVisibility(View.GONE);
					findViewById(R.id.ll_chat_send_group_msg_moreChoose).setVisibility(View.GONE);
				} else {
					moreChooseLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.ll_chat_send_group_msg_moreChoose).setVisibility(View.VISIBLE);
				}
				break;
			// Code 16 returns to text input. Code 17 only swaps the icon and hides the keyboard;
			// it leaves the record button and input field to toggleVoiceInput.
			case 16:
				// 切换为键盘
				voiceToggleButton.setImageResource(R.drawable.chat_voice);
				audioRecordButton.setVisibility(View.GONE);
				chatEditText.setVisibility(View.VISIBLE);
				break;
			case 17:
				// 切换为语音
				voiceToggleButton.setImageResource(R.drawable.chat_keyboard);
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			// Ignores a message whose obj is not a View. The Bundle carries the tapped message and
			// the message list handed to the gallery.
			case 18:
				if (msg.obj == null || !(msg.obj instanceof View))
					break;
				View v = (View) msg.obj;
				Bundle galleryData = msg.getData();
				CTChatMessage currentMessage = galleryData.getParcelable("current_message");
				ArrayList<CTChatMessage> messages = galleryData.getParcelableArrayList("message_list");
				showImageGallery(v, currentMessage, messages);
				break;
			}
		};
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {

			// Every click in this listener is dropped while CheckDoubleClick reports a fast
			// repeat, including taps on two different buttons in quick succession.
			if (CheckDoubleClick.isFastDoubleClick())
				return;

			// Tapping the input scrolls to the latest message, then hides the emoji panel and the
			// more panel.
			if (v.getId() == R.id.chat_groupchat_input) // 输入框
			{
				autoScroll = true;
				scrollToBottom();
				handler.sendEmptyMessage(7);
				handler.sendEmptyMessage(4);

			} else if (v.getId() == R.id.chat_group_btn_more) // 更多
			{
				ChatLogger.logAction("im_groupchat_clickplus", getGroupId());
				handler.sendEmptyMessage(16);
				handler.sendEmptyMessage(3);
				handler.sendEmptyMessage(7);
				handler.sendEmptyMessage(9);
			} else if (v.getId() == R.id.chat_group_picture) // 图片
			{
				ChatLogger.logAction("im_groupchat_clickpicture", getGroupId());
				fromCamera = false;
				openImagePicker();
			} else if (v.getId() == R.id.chat_group_notice) // 通知
			{
				ChatLogger.logAction("im_groupchat_clickannouncement", getGroupId());
				// The dialog is shown before its window content is replaced, so the bulletin
				// layout goes onto the live window. Tapping outside the dialog or on its close
				// view dismisses it.
				AlertDialog dialog = new AlertDialog.Builder(GroupChatActivity.this).create();
				dialog.show();
				dialog.setCanceledOnTouchOutside(true);
				dialog.getWindow().setContentView(R.layout.chat_group_bulletin);

				TextView time = (TextView) dialog.getWindow().findViewById(R.id.chat_group_notice_rl_text);
				time.setMovementMethod(ScrollingMovementMethod.getInstance());
				time.setText(bulletin);
				TextView timeText = (TextView) dialog.getWindow().findViewById(R.id.chat_notice_time_text);
				timeText.setText(bulletinTitle);

				// Replaces the plain bulletin text set just above with a spanned copy and installs
				// LinkMovementMethod so the spans respond to taps.
				setLinkText(time, bulletin);
				dialog.getWindow().findViewById(R.id.chat_group_notice_rl_close)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

			} else if (v.getId() == R.id.chat_group_notice_close) // 关闭群公告按钮
			{
				// Saves the closed flag and a "title&bulletin" string, which loadGroupInfo later
				// compares with the current notice, so the notice stays hidden only until its
				// title or text changes. Empty parts are stored as "" to keep that string's format
				// fixed.
				ChatHelper.setNoticeClosed(GroupChatActivity.this, groupId, true);
				if (TextUtils.isEmpty(bulletin)) {
					bulletin = "";
				}
				if (TextUtils.isEmpty(bulletinTitle)) {
					bulletinTitle = "";
				}
				ChatHelper.saveNoticeContent(GroupChatActivity.this, groupId, bulletinTitle + "&" + bulletin);
				noticeLayout.setVisibility(View.GONE);
			} else if (v.getId() == R.id.chat_group_tool) // 图钉
			{
				ChatLogger.logAction("im_groupchat_clicktools", getGroupId());
				CtripH5Manager.goToH5AdvContainerWithWebviewHistoryBack(GroupChatActivity.this, ChatUrls.groupToolUrl+groupId, null);
			}
			else if (v.getId() == R.id.chat_in_recommand) // 荐才
			{
				// Acts only when the group is cached. The director id is reread from the group's
				// extend JSON and passed as the "uid" extra; it falls back to "" when the JSON
				// cannot be parsed.
				Intent intent = new Intent(GroupChatActivity.this, ChatActivity.class);
				CTChatGroupInfo groupInfo = CTChatClientProxy.getInstance("ct_chat").getGroupInfo(groupId);
				if(groupInfo != null) {
					try {
						String extendString = groupInfo.getExtend();
						JSONObject extendJsonObject = new JSONObject(extendString);
						directorId = extendJsonObject.optString("_director", "");
						if (!TextUtils.isEmpty(directorId))
							isDirector = directorId.equalsIgnoreCase(ChatSession.getUserId());
					} catch (Exception e) {
						directorId = "";
					}
					intent.putExtra("uid", directorId);
					intent.putExtra("", 2);
					startActivity(intent);
				}
			} else if (v.getId() == R.id.chat_group_back_button) {
				exitChat();
			} else if (v.getId() == R.id.chat_list_detail) // 群聊详情
			{
				ChatLogger.logAction("im_groupchat_clicksetting", getGroupId());
				// Started with request code 1002. onActivityResult finishes this screen when any
				// child returns result code 1002.
				Intent detailIntent = new Intent(GroupChatActivity.this, GroupDetailActivity.class);
				detailIntent.putExtra("GIDNAME", groupName);
				detailIntent.putExtra("", groupId);
				startActivityForResult(detailIntent, 1002);
			} else if (v.getId() == R.id.chat_group_camera) {
				ChatLogger.logAction("im_groupchat_clickphoto", getGroupId());
				fromCamera = true;
				openCamera();

			} else if (v.getId() == R.id.chat_groupchat_send_button) {
				String text = chatEditText.getText().toString();
				sendText(text);

			} else if (v.getId() == R.id.chat_btn_emoji) {
				handler.sendEmptyMessage(16);
				handler.sendEmptyMessage(3);
				handler.sendEmptyMessage(4);
				handler.sendEmptyMessage(8);
			}
			else if(v.getId() == R.id.chat_group_location) {
				CtripH5Manager.openUrl(GroupChatActivity.this, ChatUrls.locationUrl, "");
			} 
			else if(v.getId() == R.id.chat_voice_input) {
				if(audioRecordButton.getVisibility() == View.VISIBLE) {
					handler.sendEmptyMessage(16);
				} else {
					handler.sendEmptyMessage(4);
					handler.sendEmptyMessage(7);
					handler.sendEmptyMessage(3);
					requestAudioPermission();
				}
			}
		}
	};

	/**
	 * Handles request codes 101 (camera), 102 (gallery) and 103 (audio).
	 * onRequestPermissionsResult forwards every result to this listener, so code 102 is also
	 * handled here even though requestStoragePermission passes its own listener to
	 * checkPermissions.
	 */
	PermissionListener permissionListener = new PermissionListener() {

		@Override
		public void onPermissionsGranted(int requestCode, int[] grantResults, String... permission) {
			if (requestCode == 101) {
				// The camera opens only when exactly two permissions are reported, CAMERA and
				// WRITE_EXTERNAL_STORAGE in either order; any other set does nothing.
				if (permission != null && permission.length == 2) {
					if ((Manifest.permission.CAMERA.equals(permission[0]) && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission[1]))
							|| (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission[0]) && Manifest.permission.CAMERA.equals(permission[1]))) {
						pickFromCamera();
					}
				}
			} else if (requestCode == 102) {
				pickFromGallery();
			} else if (requestCode == 103) {
				if (permission != null && permission.length == 2) {
					if ((Manifest.permission.RECORD_AUDIO.equals(permission[0]) && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission[1]))
							|| (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission[0]) && Manifest.permission.RECORD_AUDIO.equals(permission[1]))) {
						toggleVoiceInput();
					}
				}
			}
		}

		@Override
		public void onPermissionsDenied(int requestCode, int[] grantResults, String... permission) {

		}

		// Requests the same permissions again instead of showing an explanation.
		@Override
		public void onShowRequestPermissionRationale(int requestCode, boolean second, String... permission) {
			if (permission != null && permission.length > 0)
				PermissionsDispatcher.requestPermissions(GroupChatActivity.this, requestCode, permission);
		}

		@Override
		public void onPermissionsError(int requestCode, int[] grantResults, String errorMsg, String... permission) {

		}
	};

	/**
	 * 发送文本消息
	 * 
	 * @param text
	 */
	private void sendText(String text) {
		// Text that is blank after trimming is ignored, and the input is left unchanged.
		if (null == text || TextUtils.isEmpty(text.trim())) {
			return;
		}
		
		CTChatMessage message = null;
		collectMentions(text);
		// Any verified mention turns the send into a remind message. The mentioned ids go into a
		// JSON array, and the sender's nick is the group member nick if set, else the user nick,
		// else ChatHelper's display name.
		if(mentionedIds != null && mentionedIds.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			for(int index=0; index < mentionedIds.size(); index++) {
				try {
					jsonArray.put(index, mentionedIds.get(index));
				} catch (JSONException e) {
					LogUtils.e("throw exception; message = " + e.getMessage());
				}
			}
			String nick = ChatHelper.getDisplayName(ChatSession.getUserId());
			CTChatGroupMember groupMember = CTChatClientProxy.getInstance("ct_chat").getGroupMember(groupId, ChatSession.getUserId());
			if(groupMember != null && !TextUtils.isEmpty(groupMember.getNick())) {
				nick = groupMember.getNick();
			} else {
				CTChatUserInfo userInfo = CTChatClientProxy.getInstance("ct_chat").getUserInfo(ChatSession.getUserId());
				if(userInfo != null && !TextUtils.isEmpty(userInfo.getNick())) {
					nick = userInfo.getNick();
				}
			}
			try {
				// If either builder throws, message stays null and sendChatMessage returns at
				// once, but the input and mention state below are still cleared.
				message = CTChatMessageBuilder.creatRemindMessage(ConversationType.group_chat,groupId, nick, text, jsonArray.toString());
			} catch (Exception e) {
				LogUtil.d(e.getMessage());
			}
			
		} else {
			try {
				message = CTChatMessageBuilder.createTextMessage(ConversationType.group_chat, groupId, text);

			} catch (Exception e) {
				LogUtil.d(e.getMessage());
			}
		}
		autoScroll = true;
		sendChatMessage(message, autoScroll);
		chatEditText.setText(null);
		// Mention state is cleared only after a send attempt, so a name that was inserted and then
		// deleted from the text stays mapped until the next send.
		mentionedIds.clear();
		mentionNames.clear();
		mentionIdMap.clear();
		sendButton.setVisibility(View.INVISIBLE);
	}
	

	@Override
	protected void onLocationShared(String contents) {
		// Expects {"location":{...}} holding lng, lat, address, country, city, poiname and
		// thumburl. An empty address or thumburl drops the share, and a parsing error leaves
		// message null, so nothing is sent.
		if (!TextUtils.isEmpty(contents)) {
			CTChatMessage message = null;
			try {
				JSONObject jsonObj = new JSONObject(contents);
				JSONObject locationObj = jsonObj.getJSONObject("location");
				if(locationObj == null || !contents.contains("lng") || !contents.contains("lng")) {
					return;
				}
				double lng = locationObj.optDouble("lng");
				double lat = locationObj.optDouble("lat");
				String address = locationObj.optString("address");
				String country = locationObj.optString("country");
				String city = locationObj.optString("city");
				String poiname = locationObj.optString("poiname");
				String thumburl = locationObj.optString("thumburl");
				if(TextUtils.isEmpty(address) || TextUtils.isEmpty(thumburl)) {
					return;
				}
				// City, POI name and thumbnail URL are set on the built content afterwards,
				// because this builder call takes only coordinates, address and country.
				message = CTChatMessageBuilder.creatLocationMessage(ConversationType.group_chat, groupId, lng, lat, address, country);
				CTChatLocationMessage locationMessage = (CTChatLocationMessage)message.getContent();
				locationMessage.setCity(city);
				locationMessage.setPoiname(poiname);
				locationMessage.setThumburl(thumburl);
			} catch(Exception e) {
				LogUtil.e("sendLocationMessage throw exception = " + e.getMessage());
			}
			autoScroll = true;
			sendChatMessage(message, autoScroll);
		}
	}

	/**
	 * 转发消息
	 * @param message
	 */
	@Override
	protected void onMessageForwarded(CTChatMessage message) {
		sendChatMessage(message, true);
	}
	
	/**
	 * 发送图片消息
	 *
	 */
	@Override
	protected void onMessageConfirmed(CTChatMessage message) {
		try {
			// Prefers the remote image URL and uses the local path only when there is no URL. The
			// fresh group message's content is then replaced with the confirmed message's content,
			// so its URLs, paths and sizes carry over.
			String cdnUrl = ((CTChatImageMessage) message.getContent()).getImageUrl();
			String filePath = TextUtils.isEmpty(cdnUrl) ? ((CTChatImageMessage) message.getContent()).getImagePath() : cdnUrl;
			CTChatMessage imageMessage = CTChatMessageBuilder.creatImageMessage(ConversationType.group_chat, groupId, filePath);
			imageMessage.setContent(message.getContent());
			sendChatMessage(imageMessage, true);
		} catch (Exception e) {
			LogUtils.e("sendImageMessage error; message = " + e.getMessage());
		}
	}
	
	/** 通告文本转超链接 */
	private void setLinkText(TextView view, String text) {
		// Each match becomes a UrlSpan over the same range, holding the matched text prefixed with
		// "url:". The next search starts one character past the end of the match.
		SpannableString spannable = new SpannableString(text);
		Pattern pattern = Pattern.compile("");
		Matcher matcher = pattern.matcher(text);
		int start = 0;
		while (start < text.length() && matcher.find(start)) {
			String linkText = text.substring(matcher.start(), matcher.end());
			UrlSpan urlSpan = new UrlSpan("url:" + linkText, Color.parseColor(""));
			spannable.setSpan(urlSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
			start = matcher.end() + 1;
		}

		view.setText(spannable);
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/** 发送消息，并在列表中显示 */
	private void sendChatMessage(CTChatMessage message, final boolean scrollAfterSent) {
		if (message == null) {
			return;
		}
		// The message appears at once with status SENDING. The callback appends the returned
		// message; appendMessage skips adding it when the list already contains an equal message,
		// but rebuilds either way, so a changed status is redrawn.
		message.setSendStatus(MessageSendStatus.SENDING);
		appendMessage(message);
		CTChatClientProxy.getInstance("ct_chat").sendMessage(message, new CTChatSendMessageCallBack() {
			@Override
			public void onSent(CTChatMessage sentMessage, MessageSendStatus status, String desc) {
				if (status == MessageSendStatus.SENT) {
					appendMessage(sentMessage);
				} else {
					appendMessage(sentMessage);
				}
				// Scrolling uses the flag the caller passed when sending, not the value autoScroll
				// has when the callback arrives.
				if (scrollAfterSent) {
					scrollToBottom();
				}
			}
		});
	}

	/** URL超链接 */
	private class UrlSpan extends ClickableSpan {
		private String url;
		private int linkColor;

		private UrlSpan(String url, int linkColor) {
			this.url = url;
			this.linkColor = linkColor;
		}

		@Override
		public void onClick(View widget) {
			if (!TextUtils.isEmpty(url) && url.startsWith("url:"))
				url = url.substring(4);
			if (!TextUtils.isEmpty(url) && url.length() >= 3 && url.substring(0, 3).equalsIgnoreCase("www"))
				url = "http://" + url;
			CtripH5Manager.goToH5AdvContainerWithWebviewHistoryBack(GroupChatActivity.this, url, null);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(linkColor);
			ds.setUnderlineText(true); // 下划线
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// readIntentData must run before any loading, because it sets groupId and binds the views
		// that the load callbacks fill.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity_group);
		// Start point for the page load time that requestGroupInfo logs once on its first reply.
		startTime = System.currentTimeMillis();
		firstFocus = true;
		readIntentData();
		if (ChatSession.isLoggedIn())
			loadLocalMessages(null);
		// 发送分享过来的消息（只在首次创建时发送，重建时不再重发）
		CTChatMessage message = getIntent().getParcelableExtra("chat_message_share");
		if (message != null && savedInstanceState == null)
			sendChatMessage(message, true);
		registerListeners();
		
		// Messages are marked read at creation only when this activity is on top.
		if (SettingUtil.isActivityOnTop(getApplicationContext(), this.getClass().getName())) {
			CTChatClientProxy.getInstance("ct_chat").markMessageAsRead(ConversationType.group_chat, groupId, null);
		}
		// Members always get the detail button. Non-members lose it only when the group is cached
		// locally, and requestGroupInfo can change the button again once it replies.
		if (CTChatClientProxy.getInstance("ct_chat").isInGroup(groupId, ChatSession.getUserId())) {
			detailButton.setVisibility(View.VISIBLE);
		} else {

			if (CTChatClientProxy.getInstance("ct_chat").getGroupInfo(groupId) != null) {
				detailButton.setVisibility(View.GONE);
			} else {
				detailButton.setVisibility(View.VISIBLE);
			}
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The conversation is fetched before updateTitle and updateBlockIcon, because both prefer
		// its title and block flag over group data.
		conversationInfo = CTChatClientProxy.getInstance("ct_chat").getConversation(ConversationType.group_chat, groupId, null);
		updateTitle(ChatConfigUtil.getInstance().getConnectionStatus());
		updateBlockIcon();
		// loadLocalMessages does nothing once the list has content, so this call only fills an
		// empty screen.
		if(ChatSession.isLoggedIn()) {
			loadLocalMessages(null);
		}
		if(notificationManager != null) {
			// Cancels the notification posted under the group id's hash code.
			notificationManager.cancel(groupId.hashCode());
		}
		CTChatClientProxy.getInstance("ct_chat").doMessageReadReceipt(ConversationType.group_chat, ChatSession.getUserId(), groupId,
				null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs once per creation. For groupType 1001 it stores false under the "noticeTips"
		// preference.
		if (firstFocus) {
			if (groupType == 1001)
				ChatUrls.setPreference(GroupChatActivity.this, "noticeTips", false);
			firstFocus = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		firstFocus = false;
	}

	private void readIntentData() {
		Intent intent = getIntent();
		returnToLatest = intent.getBooleanExtra("chat_from_latest", false);
		pushSource = intent.getStringExtra("chat_from_offline_push");
		groupId = intent.getStringExtra("");
		groupType = intent.getIntExtra("gtype", 1000);
		// bindViews must run before loadGroupInfo and updateRecommendVisibility, because both
		// write to the notice and button views.
		bindViews();
		popupHelper = new GroupMenuHelper(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		imagePicker = new ImagePicker(this);
		//获取群聊的会话id
		sessionGroupId = groupId;
		conversationGroupId = groupId;
		messageReceiver = new MessageReceiver();
		// 获取群信息，包括群公告等
		loadGroupInfo();
		// Runs after loadGroupInfo, which may have changed groupType, the flags, bulletin and
		// noticeDismissed. This call may show the notice; the following lines hide it again when
		// there is no bulletin or the user closed this one.
		updateRecommendVisibility();
		if (isDirector) {
			recommendButton.setVisibility(View.GONE);
		}
		// 更新群公告
		if (TextUtils.isEmpty(bulletin) || noticeDismissed)
			noticeLayout.setVisibility(View.GONE);
		if (groupType == 1001) {
			PageCode = "IM_groupchat";
			PageDescription = "ownerId:" + ChatSession.getUserId() + "" + groupId + "" + groupType;

		} else {
			PageCode = "IM_groupchat";
			PageDescription = "ownerId:" + ChatSession.getUserId() + "" + groupId + "" + groupType
					+ "|isDirector:" + directorId;
		}

		{
			Map<String, Object> mapParams = new HashMap<String, Object>();
			mapParams.put("UID", ChatSession.getUserId());
			mapParams.put("GroupID", groupId);
			mapParams.put("Timestamp", System.currentTimeMillis());
			CtripActionLogUtil.logCode("im_groupchat_enter", mapParams);
		}
	}

	/**
	 * Binds the views and installs every listener. The send, resend, long-press and audio handlers
	 * installed here all feed into sendChatMessage or the mention helpers.
	 */
	private void bindViews() {
		toolIcon = (ImageView) findViewById(R.id.chat_group_tool);
		toolIconAlt = (ImageView) findViewById(R.id.chat_group_tool);
		detailButton = (ImageView) findViewById(R.id.chat_list_detail);

		noticeLayout = (RelativeLayout) findViewById(R.id.chat_group_notice);
		noticeText = (TextView) findViewById(R.id.chat_notice_text);
		recommendButton = (ImageView) findViewById(R.id.chat_in_recommand);
		cameraButton = (ImageButton) findViewById(R.id.chat_group_camera);
		locationButton = (ImageButton) findViewById(R.id.chat_group_location);
		pictureButton = (ImageButton) findViewById(R.id.chat_group_picture);
		moreButton = (ImageButton) findViewById(R.id.chat_group_btn_more);
		resizeLayout = (ResizeLayout) findViewById(R.id.reizeLayout_id);

		moreChooseLayout = (RelativeLayout) findViewById(R.id.chat_send_group_msg_moreChoose);
		pictureButton.setOnClickListener(clickListener);
		

		titleText = (TextView) findViewById(R.id.group_chat_title_text);
		blockIcon = (ImageView) findViewById(R.id.group_chat_title_image_ring);

		backButton = findViewById(R.id.chat_group_back_button);
		// 聊天信息输入
		chatEditText = (ChatEditText) findViewById(R.id.chat_groupchat_input);
		sendButton = (Button) findViewById(R.id.chat_groupchat_send_button);
		noticeCloseButton = (ImageView) findViewById(R.id.chat_group_notice_close);

		chatEditText.setOnClickListener(clickListener);

		noticeLayout.setOnClickListener(clickListener);
		noticeCloseButton.setOnClickListener(clickListener);
		toolIconAlt.setOnClickListener(clickListener);
		recommendButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		cameraButton.setOnClickListener(clickListener);
		locationButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);
		detailButton.setOnClickListener(clickListener);
		audioRecordButton = (AudioRecordButton) findViewById(R.id.recordButton);
		audioRecordButton.setOnClickListener(clickListener);
		voiceToggleButton = (ImageView) findViewById(R.id.chat_voice_input);
		voiceToggleButton.setOnClickListener(clickListener);
		

		// 表情按钮模块

		container = (FrameLayout) findViewById(R.id.fl_emoji);
		actionButton = (ImageButton) findViewById(R.id.chat_btn_emoji);
		actionButton.setOnClickListener(clickListener);
		// A pasted chat message opens the image preview instead of being inserted as text.
		chatEditText.addOnCTChatMessagePausedListener(new ChatEditText.PasteListener() {
			@Override
			public void onMessagePasted(CTChatMessage msg) {
				showImagePreview(msg);
			}
		});
		
		
		// 点击键盘发送按钮时发送消息
		chatEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean had = false;
				// Only the IME send action is consumed; other editor actions return false and get
				// the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					had = true;
					String text = chatEditText.getText().toString();
					sendText(text);
				}
				return had;
			}
		});

		chatEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The send button and the more button swap places: the more button shows only
				// while the input is empty.
				if (TextUtils.isEmpty(s.toString())) {
					sendButton.setVisibility(View.GONE);
					moreButton.setVisibility(View.VISIBLE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
					moreButton.setVisibility(View.GONE);
				}
				// @功能
				if (count != 0 && chatEditText.getSelectionStart() > 0) {
					// Opens the member chooser when characters were inserted, the character just
					// before the cursor is "@", and that "@" does not follow a letter or digit.
					// For example, "hi @" opens the chooser, "mail@" does not, and an "@" at the
					// very start does.
					if (s.toString()
							.substring(chatEditText.getSelectionStart() - 1, chatEditText.getSelectionStart())
							.equals("@")) {
						boolean result = true;
						// 判断是否字母@
						if (chatEditText.getSelectionStart() - 2 >= 0) {
							String firstString = s
									.toString()
									.substring(chatEditText.getSelectionStart() - 2,
											chatEditText.getSelectionStart() - 1);
							if (('a' <= firstString.charAt(0) && firstString.charAt(0) <= 'z')
									|| ('A' <= firstString.charAt(0) && firstString.charAt(0) <= 'Z')
									|| ('0' <= firstString.charAt(0) && firstString.charAt(0) <= '9'))
								result = false;
						}
						if (result)
							openGroupChooser();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// When the text has no "@", lastIndexOf returns -1, so the whole text is looked up
				// as a nick.
				String text = s.toString();
				// If the text now ends in "@nick" for a mapped group member, the whole mention is
				// removed. For example, deleting the space from "hi @Kit " leaves "hi @Kit", which
				// is cut back to "hi ". That setText triggers the watcher again, but "hi "
				// normally maps to no nick, so nothing more changes.
				String nick = text.substring(text.lastIndexOf("@") + 1, text.length());
				String userId = (String) mentionIdMap.get(nick);
				if (!TextUtils.isEmpty(userId)
						&& CTChatClientProxy.getInstance("ct_chat").isInGroup(groupId, userId)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 去掉获得的字符串中的nickName
							if (text.lastIndexOf("@") > 0) {
								chatEditText.setText(text.substring(0, text.lastIndexOf("@")));
								chatEditText.setSelection(text.substring(0, text.lastIndexOf("@")).length());
							} else {
								chatEditText.setText("");
							}
						}
					});
				}
				// At 300 characters or more this only shows a warning; the text is not cut here.
				if(s.toString().length() >= 300) { 
					Toast.makeText(getApplicationContext(), R.string.input_text_to_long, Toast.LENGTH_LONG).show();
				}
			}
		});
		sendButton.setOnClickListener(clickListener);
		// 消息列表
		messageListView = (XListView) findViewById(R.id.chat_groupchat_listview);
		// Pulling down loads history through historyLoader; pulling up is disabled.
		messageListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		messageListView.setPullLoadEnable(false);
		messageListView.setPullRefreshEnable(true);
		messageListView.setXListViewListener(historyLoader);
		messageListView.setRefreshTime(ChatTimeUtil.formatRefreshTime(System.currentTimeMillis()));
		messageListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Returns false so the list still scrolls after the keyboard, more panel and emoji
				// panel are closed.
				hideKeyboard();
				if (moreChooseLayout.getVisibility() == View.VISIBLE) {
					moreChooseLayout.setVisibility(View.GONE);
				}
				handler.sendEmptyMessage(7);
				return false;
			}
		});

		messageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The code treats list position 0 as a non-message row, so position p maps to
				// messageList index p - 1. The operation menu opens only when the pressed view's
				// type matches the message content, e.g. a TextView for text, remind and custom
				// messages.
				if (position - 1 >= 0) {
					CTChatMessage message = messageList.get(position - 1);
					if (message == null) {
						return false;
					}
					if (((view instanceof TextView) && (message.getContent() instanceof CTChatTextMessage))
							|| ((view instanceof TextView) && (message.getContent() instanceof CTChatRemindMessage))
							|| ((view instanceof ImageView) && (message.getContent() instanceof CTChatImageMessage))
							|| ((view instanceof RelativeLayout) && (message.getContent() instanceof CTChatCardMessage)) 
							|| ((view instanceof ImageView) && (message.getContent() instanceof CTChatLocationMessage))
							|| ((view instanceof TextView) && (message.getContent() instanceof CTChatCustomMessage))
							|| ((view instanceof FrameLayout) && (message.getContent() instanceof CTChatAudioMessage))) {
						showMessageOperationWindow(view, message, position - 1);
						return true;
					}
				}
				return false;
			}
		});

		
		resizeLayout.setOnSoftKeyboardListener(new ResizeLayout.SoftKeyboardListener() {
			@Override
			public void onKeyboardShown(int keyboardHeightInPx) {
				autoScroll = true;
				scrollToBottom();
			}

			@Override
			public void onKeyboardHidden(int keyboardHeightInPx) {

			}
		});

		chatAdapter = new ChatAdapter(GroupChatActivity.this, handler);
		chatAdapter.setResendListener(new ChatAdapter.OnResendListener() {

			@Override
			public void onResend(int position, CTChatMessage extras) {
				// The adapter supplies the position. The message is redrawn as sending at once and
				// resent without scrolling.
				if (messageList != null && messageList.contains(extras)) {
					messageList.get(position).setSendStatus(MessageSendStatus.SENDING);
					autoScroll = false;
					sendChatMessage(extras, autoScroll);
					chatAdapter.notifyDataSetChanged();
				}
			}
		});

		chatAdapter.setLongClickListener(new ChatAdapter.OnAvatarLongClickListener() {
			@Override
			public void onAvatarLongClick(final String userId) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Long-pressing an avatar inserts a mention of that user, and switches
						// back to text input if the record button is showing.
						String oldtext = chatEditText.getText().toString();
						insertMention(userId, oldtext);
						if (audioRecordButton.getVisibility() == View.VISIBLE) {
							voiceToggleButton.setImageResource(R.drawable.chat_voice);
							audioRecordButton.setVisibility(View.GONE);
							chatEditText.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
		
		messageListView.setAdapter(chatAdapter);
		loadGroupInfoCache();
		
		
		// Recorded seconds are rounded to whole seconds, e.g. 2.6 becomes 3. If the builder
		// throws, the recording is dropped without a message.
		audioRecordButton.setAudioFinishRecorderListener(new CTChatAudioFinishRecorderCallBack() {
			@Override
			public void onFinished(float seconds, String filePath) {
				try {
					CTChatMessage audioMessageInfo = CTChatMessageBuilder.creatAudioMessage(ConversationType.group_chat, groupId, "", filePath, Math.round(seconds), "", "");
					sendChatMessage(audioMessageInfo, true);
				} catch(Exception ignore) {
				}
			}
		});
		galleryView = (GalleryView) findViewById(R.id.gal_gallery);
	}

	/** 将消息加入列表并刷新 */
	private void appendMessage(final CTChatMessage message) {
		// Runs on the UI thread. Adding the message first and then rebuilding through
		// refreshMessages regenerates all time separators with the new message in place.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!messageList.contains(message)) {
					messageList.add(message);
				}
				refreshMessages(messageList, autoScroll, true);
			}
		});
	}

	private void stopListRefresh() {
		messageListView.stopRefresh();
	}

	/**
	 * With refreshMessages true, the list is rebuilt from messages. With false, messages are
	 * appended after the current rows, continuing from lastMessageTime. Incoming separators and
	 * null messages are dropped, and messages already in the list are skipped.
	 */
	private void refreshMessages(List<CTChatMessage> messages, boolean autoScrollToBottom,
			boolean refreshMessages) {
		if (refreshMessages) {
			messageList = new ArrayList<CTChatMessage>();
			lastMessageTime = -1; // 重建列表时，清除消息时间的缓存
		}

		if (messages != null && messages.size() > 0) {

			for (CTChatMessage item : messages) {
				if (item != null && item.getContent() != null && !messageList.contains(item)) {
					if (item.getContent() instanceof CTChatSysMessage) {
						if (((CTChatSysMessage) item.getContent()).getType() == SysMessageType.SYS_TIME_DEFAULT) {
							continue;
						}
					}

					// 与上一个时间间隔超过一分钟时，在消息前显示时间
					if (Math.abs(item.getReceivedTime() - lastMessageTime) > 60000L) {
						// The gap is measured from the last separator, not from the previous
						// message. Messages at 10:00:00, 10:00:50 and 10:01:20 get separators
						// before the first and the third: the third is 80 s after the separator,
						// though only 30 s after the second.
						lastMessageTime = item.getReceivedTime();
						CTChatMessage timeMessage = CTChatMessage.obtain(groupId, ConversationType.group_chat,
								CTChatSysMessage.obtain(ChatTimeUtil.formatMessageTime(this, lastMessageTime),
										SysMessageType.SYS_TIME_DEFAULT));
						messageList.add(timeMessage);
					}
					messageList.add(item);
				}
			}
		}

		// After any open operation window is closed, the adapter receives the new list reference
		// on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissOperationWindow();
				chatAdapter.setMessages(messageList);
			}
		});
		if(autoScrollToBottom) {
			scrollToBottom();
		}
		if (SettingUtil.isActivityOnTop(getApplicationContext(), this.getClass().getName())) {
			CTChatClientProxy.getInstance("ct_chat").markMessageAsRead(ConversationType.group_chat, groupId, null);
		}
	}
	
	/**
	 * The title falls back from the conversation title to groupName to ChatHelper's display name
	 * for the group id. While connecting, the login message replaces the title entirely.
	 */
	private void updateTitle(OnConnectionStatusChangedListener.ConnectionStatus status) {
		String chatTitle = "";
		if(conversationInfo != null) {
			chatTitle = conversationInfo.getTitle();
		} else {
			chatTitle = groupName;
		}
		if(TextUtils.isEmpty(chatTitle)) {
			chatTitle = ChatHelper.getDisplayName(groupId);
		}
		if (status == OnConnectionStatusChangedListener.ConnectionStatus.CONNECTED) {
			titleText.setText(chatTitle);
		} else if (status == OnConnectionStatusChangedListener.ConnectionStatus.DISCONNECTED) {
			titleText.setText(chatTitle + getString(R.string.chat_disconnected2));
		} else if (status == OnConnectionStatusChangedListener.ConnectionStatus.CONNECTING) {
			titleText.setText(getString(R.string.chat_login_running));
		} else {
			titleText.setText(chatTitle);
		}
	}

	@Override
    protected void onConnectionStatusChanged(final OnConnectionStatusChangedListener.ConnectionStatus status) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateTitle(status);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		hideKeyboard();
		if (moreChooseLayout.getVisibility() == View.VISIBLE) {
			moreChooseLayout.setVisibility(View.GONE);
		}
		handler.sendEmptyMessage(7);
		return super.onTouchEvent(event);

	}


	/**
	 * Applies refreshMessages' separator rule to a standalone list and counts the first message's
	 * separator as 1. Messages at 0 s, 30 s and 90 s give 2. HistoryLoader uses the count to find
	 * the row where the loaded messages end.
	 */
	private int countTimeSeparators(List<CTChatMessage> messages) {
		int separatorCount = 0;
		if (messages != null && messages.size() > 0) {
			long lastShowTime = messages.get(0).getReceivedTime();
			separatorCount++;
			for (CTChatMessage item : messages) {
				if (item != null && item.getContent() != null) {
					if (item.getContent() instanceof CTChatSysMessage) {
						if (((CTChatSysMessage) item.getContent()).getType() == SysMessageType.SYS_TIME_DEFAULT) {
							continue;
						}
					}
				} else {
					continue;
				}

				if (Math.abs(item.getReceivedTime() - lastShowTime) > 60000L) {
					lastShowTime = item.getReceivedTime();
					separatorCount++;
				}
			}
		}
		return separatorCount;
	}

	/**
	 * 加载本地聊天记录
	 * @param lastLocalMessage
	 */
	private void loadLocalMessages(CTChatMessage lastLocalMessage) {
		// Loads only when the list is empty: it asks for 20 messages with id "0", then rebuilds
		// and scrolls on success. The callback's parameter shadows the field of the same name, so
		// refreshMessages receives the loaded list.
		synchronized (messageList) {
			if (messageList == null || messageList.size() == 0) {
				messageList = new ArrayList<CTChatMessage>();
				CTChatClientProxy.getInstance("ct_chat").getMessages(ConversationType.group_chat, groupId, 20, "0", new CTChatResultCallBack<List<CTChatMessage>>(){

					@Override
					public void onResult(CTChatResultCallBack.ErrorCode errorCode, List<CTChatMessage> messageList, Exception exception) {
						if (errorCode == CTChatResultCallBack.ErrorCode.SUCCESS) {
							if(messageList != null) {
								refreshMessages(messageList, true, true);
							}
						} else {
							if (exception != null) {
								LogUtil.d("queryLocalMessageList failed:" , exception.getMessage());
							}
						}
					}
				});
			}
		}
	}
	

	/**
	 * 屏蔽接收消息之后显示不同的小铃铛
	 */
	private void updateBlockIcon() {
		// Without a conversation, the bell follows the member's msgBlock flag, and it is shown
		// when the user is not a cached member.
		if(conversationInfo != null) {
			blockIcon.setVisibility(conversationInfo.getIsBlock() ?  View.VISIBLE : View.GONE);
		} else {
			CTChatGroupMember gm = CTChatClientProxy.getInstance("ct_chat").getGroupMember(groupId, ChatSession.getUserId());
			if(gm != null) {
				blockIcon.setVisibility(gm.getMsgBlock() != 0 ? View.VISIBLE : View.GONE);
			} else {
				blockIcon.setVisibility(View.VISIBLE);
			}
		}
	}

	
	class MessageReceiver implements OnReceiveMessageListener {
		
		@Override
		public void onReceived(List<CTChatMessage> mList) {
			// Ignores a null batch or a null first element. Received messages are appended, not
			// rebuilt, and the list scrolls only when it was near the bottom beforehand.
			if (mList == null || mList.get(0) == null) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (messageList) {
						boolean atBottom = isNearBottom(chatAdapter, messageListView);
						refreshMessages(mList, atBottom, false);
					}
				}
			});
		}
	}

	// 滚动到列表底部
    protected void scrollToBottom() {
	    // Scrolls only when the adapter has at least two rows. The selection is posted so it runs
	    // after the work already queued for the list view.
	    runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int position = 0;
                if (messageListView.getAdapter() != null) {
                    position = messageListView.getAdapter().getCount() - 1;
                }
                if (position > 0) {
                    final int offset = position;
                    messageListView.post(new Runnable() {
                        public void run() {
                        	messageListView.setSelection(offset);
                        }
                    });
                }
            }
        });
	}

	class HistoryLoader implements XListView.XListViewListener {

		@Override
		public void onRefresh() {
			// The anchor is the first real message with a usable id, skipping separators and ids
			// that are empty or "-1". When none is found, the request uses "".
			String messageId = "";
			if (messageList != null && messageList.size() > 0) {
				int size = messageList.size();
				for (int i = 0; i < size; i++) {
					CTChatMessage item = messageList.get(i);
					if (item != null && item.getContent() != null) {
						if (item.getContent() instanceof CTChatSysMessage) {
							if (((CTChatSysMessage) item.getContent()).getType() == SysMessageType.SYS_TIME_DEFAULT) {
								continue;
							}
						}
					} else {
						continue;
					}
					if (item != null && !TextUtils.isEmpty(item.getId()) && !"-1".equalsIgnoreCase(item.getId())) {
						messageId = item.getId();
						break;
					}
				}
			}
			CTChatClientProxy.getInstance("ct_chat").getMessages(ConversationType.group_chat, groupId, 20, messageId, new CTChatResultCallBack<List<CTChatMessage>>(){

				@Override
				public void onResult(CTChatResultCallBack.ErrorCode errorCode, final List<CTChatMessage> messageList, Exception exception) {
					if (errorCode == CTChatResultCallBack.ErrorCode.SUCCESS) {
						if(messageList != null) {
							// num counts the rows the loaded batch takes once rebuilt, so
							// setSelection(num) keeps the previously first message in view. For
							// example, 20 loaded messages needing 3 separators give 23.
							final int num = messageList.size() + countTimeSeparators(messageList);
							// Loaded messages go first, then the current messages without their
							// separators; refreshMessages rebuilds the separators over the
							// combined list.
							final List<CTChatMessage> resultList = new ArrayList<CTChatMessage>();
							resultList.addAll(messageList);
							if (GroupChatActivity.this.messageList == null)
								GroupChatActivity.this.messageList = new ArrayList<CTChatMessage>();
							synchronized (GroupChatActivity.this.messageList) {
								for (CTChatMessage msg : GroupChatActivity.this.messageList) {
									if (msg.getContent() instanceof CTChatSysMessage) {
										if (((CTChatSysMessage) msg.getContent()).getType() == SysMessageType.SYS_TIME_DEFAULT) {
											continue;
										}
									}
									resultList.add(msg);
								}
							}
							// Posted to listContainer so the rebuild and selection run on the UI
							// thread, after the refresh indicator stops.
							listContainer.post(new Runnable() {
								@Override
								public void run() {
									stopListRefresh();
									refreshMessages(resultList, false, true);
									messageListView.setSelection(num);
								}
							});
						} else {
							// When the result is null, or on the error path below, only the
							// refresh indicator is stopped, 50 ms later.
							listContainer.postDelayed(new Runnable() {
								@Override
								public void run() {
									stopListRefresh();
								}
							}, 50);
						}
						
					} else {
						if (exception != null) {
							LogUtil.d("queryLocalMessageList failed:" , exception.getMessage());
						}
						listContainer.postDelayed(new Runnable() {
							@Override
							public void run() {
								stopListRefresh();
							}
						}, 50);
					}
				}
			});
			
		}

		@Override
		public void onLoadMore() {
		}
	}


	/**
	 * Uses request code 102 with its own listener, which opens the gallery on grant and requests
	 * again on rationale.
	 */
	private void requestStoragePermission(){
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		PermissionsDispatcher.checkPermissions(this, 102, new PermissionListener() {
			@Override
			public void onPermissionsGranted(int requestCode, int[] grantResults, String... permission) {
				GroupChatActivity.this.pickFromGallery();
			}

			@Override
			public void onPermissionsDenied(int requestCode, int[] grantResults, String... permissions) {

			}

			@Override
			public void onShowRequestPermissionRationale(int requestCode, boolean isForever, String... permissions) {
				if (null != permissions && permissions.length > 0)
					PermissionsDispatcher.requestPermissions(GroupChatActivity.this,requestCode,permissions);
			}

			@Override
			public void onPermissionsError(int requestCode, int[] grantResults, String errorMsg, String... permissions) {

			}
		}, permissions);
	}

	private void requestCameraPermission(){
		String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		PermissionsDispatcher.checkPermissions(this, 101, permissionListener, permissions);
	}


	private void requestAudioPermission(){
		String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		PermissionsDispatcher.checkPermissions(this, 103, permissionListener, permissions);
	}

	private void openCamera() {
		requestCameraPermission();
	}

	private void openImagePicker() {
		requestStoragePermission();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionsDispatcher.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionListener);
	}

	/**
	 * 切换语音输入类型
	 */
	private void toggleVoiceInput() {
		// Voice mode hides the text field and the keyboard. Text mode restores the field but does
		// not reopen the keyboard.
		if (audioRecordButton.getVisibility() == View.VISIBLE) {
			audioRecordButton.setVisibility(View.GONE);
			chatEditText.setVisibility(View.VISIBLE);
			voiceToggleButton.setImageResource(R.drawable.chat_voice);
		} else {
			audioRecordButton.setVisibility(View.VISIBLE);
			chatEditText.setVisibility(View.GONE);
			voiceToggleButton.setImageResource(R.drawable.chat_keyboard);
			hideKeyboard();
		}
	}
	
	/** 插入文本 */
	private void insertText(String text) {
		// Inserts at the cursor when it lies inside the text. Otherwise it appends, which covers a
		// cursor at the end and a missing selection (-1).
		if (chatEditText != null) {
			int start = chatEditText.getSelectionStart();
			Editable edit_text = chatEditText.getEditableText();
			if (start >= 0 && start < edit_text.length())
				edit_text.insert(start, text);
			else
				edit_text.append(text);
		}
	}
	
	/** 发送消息前，检测@成员 */
	private void collectMentions(String text) {
		// A recorded name counts only when its first occurrence is directly preceded by "@" and
		// followed by a space, and its mapped user is still in the group. For example, "@Kit hi"
		// adds Kit's id, but "@Kit" at the end of the text does not.
		for (int i = 0; i < mentionNames.size(); i++) {
			String name1 = mentionNames.get(i);
			if (!TextUtils.isEmpty(name1)) {
				if (text.contains(name1)) {
					int nameIndex = text.indexOf(name1);
					String tag = "@";
					if (nameIndex - 1 >= 0 && text.substring(nameIndex - 1, nameIndex).equals(tag)) {
						String name2 = text.substring(nameIndex + name1.length(), Math.min(nameIndex + name1.length() + 1, text.length()));
						
						if (!TextUtils.isEmpty(name2) && name2.equals(" ")) {
							String idForUserName = (String) mentionIdMap.get(name1);
							if (CTChatClientProxy.getInstance("ct_chat").isInGroup(groupId, idForUserName))
								mentionedIds.add(idForUserName);
						} 
					}
				}
			}
		}
	}

	
	/** 插入@成员 */
	private void insertMention(String nickId, String oldText) {
		// Gets the nick from ChatHelper for this group. Nothing is recorded or inserted when the
		// text already contains the nick followed by a space.
		String nickName = ChatHelper.getMemberNick(this, nickId, groupId);
		String insertText = "" + nickName + " ";
		if (!oldText.contains(insertText)) {
			mentionIdMap.put(nickName, nickId);
			mentionNames.add(nickName);
			insertText(insertText);
		}
	}

	/** 打开@成员 */
	private void openGroupChooser() {
		// The chooser gets the group id under "groupname", the current text and the group type;
		// its result comes back under request code 1000.
		Intent intent = new Intent(this, GroupChooseActivity.class);
		intent.putExtra("groupname", groupId);
		intent.putExtra("remind_oldtext", chatEditText.getText().toString());
		intent.putExtra("GROUP_CHAT_TYPE", groupType);
		startActivityForResult(intent, 1000);
	}

	/** 加载群信息 */
	private void loadGroupInfo() {
		
		// Shows cached data first. requestGroupInfo runs afterwards in every case, even when
		// nothing is cached.
		CTChatGroupInfo chatGroupInfo = CTChatClientProxy.getInstance("ct_chat").getGroupInfo(groupId);
		if (null != chatGroupInfo) {
			groupType = StringUtil.toInt(chatGroupInfo.getGroupType(), 1000);
			bulletin = chatGroupInfo.getBulletin();
			bulletinTitle = chatGroupInfo.getBulletinTitle();
			bulletinTitle = TextUtils.isEmpty(bulletinTitle) ? "" : bulletinTitle;
			noticeText.setText("" + bulletinTitle);
			try {
				String extend = chatGroupInfo.getExtend();
				JSONObject jsonObj = new JSONObject(extend);
				travelGroupFlag = jsonObj.optInt("_gdesttype", 1);
				themeGroupFlag = jsonObj.optInt("_gthemetype", 1);
				directorId = jsonObj.optString("_director", "");
				if (!TextUtils.isEmpty(directorId))
					isDirector = directorId.equalsIgnoreCase(ChatSession.getUserId());
			} catch (Exception e) {
				travelGroupFlag = 1;
				themeGroupFlag = 1;
				directorId = "";
			}
			groupName = chatGroupInfo.getGroupName();
			updateTitle(ChatConfigUtil.getInstance().getConnectionStatus());
			// A closed notice stays hidden only while the saved "title&bulletin" string matches
			// the current one, ignoring case. Closing "Rules&No spam" and later loading "Rules&No
			// ads" shows the notice again.
			String cachedTitle = ChatHelper.getNoticeContent(this, groupId);
			if (ChatHelper.isNoticeClosed(this, groupId))
				noticeDismissed = true;
			if (TextUtils.isEmpty(bulletin))
				bulletin = "";
			if (TextUtils.isEmpty(bulletinTitle))
				bulletinTitle = "";
			if (!TextUtils.isEmpty(bulletin)) {
				String curTitle = bulletinTitle + "&" + bulletin;
				if (!curTitle.equalsIgnoreCase(cachedTitle)) {
					noticeDismissed = false;
				}
			}
		}
		requestGroupInfo();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1000:
			// Result 1001 from the chooser carries the nick, its user id and the text to insert.
			// The keyboard is shown one second later from a Timer thread.
			if (resultCode == 1001) {// 正确返回
				String nick = data.getStringExtra("SELECT_TEXT_BODY");
				String idForUserName = data.getStringExtra("SELECT_REMIND_ID");
				String text = data.getStringExtra("SELECT_TEXT_CONTENT");
				mentionIdMap.put(nick, idForUserName);
				mentionNames.add(nick);
				insertText(text);
				chatEditText.setFocusable(true);
				chatEditText.setFocusableInTouchMode(true);
				chatEditText.requestFocus();
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						inputMethodManager.showSoftInput(chatEditText, 0);
					}
				}, 1000);
			}
			break;
		}
		
		// 收到退出结果时回传会话id并关闭页面
		if (resultCode == 1002) {
			// Checked for every request code. A child returning 1002, such as the detail screen,
			// ends this chat; this screen returns result 1001 with the group id as "partner_id".
			Intent exitIntent = new Intent();
			exitIntent.putExtra("partner_id", groupId);
			setResult(1001, exitIntent);
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void pickFromCamera() {
		imagePicker.openCamera(204800, false, "", new ImagePickerCallback() {
			@Override
			public void onPickSuccess(ArrayList<ImagePicker.ImageInfo> images) {
				handler.sendEmptyMessage(4);
				sendPickedImages(images);
			}

			@Override
			public void onPickCancel() {
			}
		});
	}
	
	private void pickFromGallery() {
		imagePicker.openImagePicker(3, 204800, false,
				 false, "", "", new ImagePickerCallback() {
					@Override
					public void onPickSuccess(ArrayList<ImagePicker.ImageInfo> images) {
						handler.sendEmptyMessage(4);
						sendPickedImages(images);
					}

					@Override
					public void onPickCancel() {
					}
				});
	}

	/**
	 * Sends an image only when its original, thumbnail and resized paths are all present. The
	 * thumbnail size comes from decoding the file's bounds, and an exception skips only that
	 * image.
	 */
	private void sendPickedImages(List<ImagePicker.ImageInfo> images) {
		if (images != null) {
			for (ImagePicker.ImageInfo image : images) {
				try {
					String originImagePath = image.originImagePath;
					String thumbnailPath = image.thumbnailPath;
					String resizedImagePath = image.imagePath;
					if (!TextUtils.isEmpty(originImagePath)) {
						if (!TextUtils.isEmpty(thumbnailPath)) {
							if (!TextUtils.isEmpty(resizedImagePath)) {
								CTChatMessage message = CTChatMessageBuilder.creatImageMessage(
										ConversationType.group_chat, groupId, originImagePath);
								CTChatImageMessage content = (CTChatImageMessage) message.getContent();
								content.setThumbPath(thumbnailPath);
								content.setImagePath(resizedImagePath);
								content.setThumbUrl("file://" + thumbnailPath);
								content.setImageUrl("file://" + resizedImagePath);
								BitmapFactory.Options options = BitmapUtil.decodeBounds(thumbnailPath);
								LogUtils.d("bitmapSize \uff1bwidth = " + options.outWidth
										+ "; height = " + options.outHeight);
								content.setThumbWidth(options.outWidth);
								content.setThumbHeight(options.outHeight);
								autoScroll = true;
								sendChatMessage(message, autoScroll);
							}
						}
					}
				} catch (Exception e) {
					LogUtil.d("handlerPictures:" + e.getMessage());
				}
			}
		}
	}
	
	/** 更新荐才按钮、工具按钮和群公告 */
	private void updateRecommendVisibility() {
		// The recommend button is always hidden first. When groupType is 1002 and both flags are
		// 1, the theme branch runs last, so the tool icon ends up INVISIBLE. Callers hide the
		// notice again when it is empty or dismissed.
		recommendButton.setVisibility(View.GONE);

		if (groupType == 1001) {
			toolIconAlt.setVisibility(View.VISIBLE);
			noticeLayout.setVisibility(View.VISIBLE);
		} else if (groupType == 1002) {
			if (travelGroupFlag == 1) {
				toolIconAlt.setVisibility(View.VISIBLE);
				noticeLayout.setVisibility(View.VISIBLE);
			}
			if (themeGroupFlag == 1) {
				toolIconAlt.setVisibility(View.INVISIBLE);
				noticeLayout.setVisibility(View.VISIBLE);
			}
		} else {
			toolIconAlt.setVisibility(View.INVISIBLE);
		}
	}

	public String getGroupId() {
		return groupId;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (imagePicker != null) imagePicker.cleanUp();
	}

	/** 请求群信息,调接口实时刷新群名，群通告等信息 */
	private void requestGroupInfo() {
		// Whichever reply arrives first, success or failure, logs the page load time once through
		// pageLogged.
		String url = ChatUrls.getGroupInfoUrl(groupId, 0);
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("head", CtripHTTPClient.buildRequestHead(null));
		ChatHelper.sendRequest(GroupChatActivity.this, url, param, new CtripHTTPCallback() {
			@Override
			public void onFailure(Request arg0, IOException arg1) {
				ChatLogger.logTrace(GroupChatActivity.class.getName(), "request:" + arg0.toString());
				if(!pageLogged) {
					CTChatLogWriteUtil.logPagePerformance("GroupChatActivity", startTime);
					pageLogged = true;
				}
			}

			@Override
			public void onResponse(Response arg0) {
				try {
					if(!pageLogged) {
						CTChatLogWriteUtil.logPagePerformance("GroupChatActivity", startTime);
						pageLogged = true;
					}
					byte[] resultBytes = arg0.body().bytes();
					String result = new String(resultBytes, "utf-8");
					if (!TextUtils.isEmpty(result)) {
						JSONObject jsonObject = new JSONObject(result);
						int error = jsonObject.optInt("error", 0);

						boolean isGetSuc = true;
						// Error 1 or 2 leaves the cached fields unchanged and only hides the
						// detail button.
						if (error == 1 || error == 2) {// 获取群信息出错
							isGetSuc = false;
						}else{
							if (!TextUtils.isEmpty(jsonObject.optString("gtype"))) {
								groupType = Integer.valueOf(jsonObject.optString("gtype"));
							}
							String totalMember = jsonObject.optString("totalmember","0");
							String jsonString = jsonObject.optString("butype");
							if(!TextUtils.isEmpty(jsonString)){
								JSONObject buTypeJson = new JSONObject(jsonString);
								travelGroupFlag =  buTypeJson.optInt("IsTravelGroup");
								themeGroupFlag = buTypeJson.optInt("IsThemeGroup");
							}
							final String curTitle = jsonObject.optString("bulletin_title", "");
							final String curBulletin = jsonObject.optString("bulletin", "");

							// Any change in the notice title or text, including from empty to
							// non-empty, clears noticeDismissed, so a new notice appears even if
							// the previous one was closed.
							if (!TextUtils.isEmpty(bulletinTitle)) {
								if (!bulletinTitle.equals(curTitle))
									noticeDismissed = false;
							} else {
								if (!TextUtils.isEmpty(curTitle)) {
									noticeDismissed = false;
								}
							}
							if (!TextUtils.isEmpty(bulletin)) {
								if (!bulletin.equals(curBulletin)){
									noticeDismissed = false;
								}
							} else {
								if (!TextUtils.isEmpty(curBulletin)) {
									noticeDismissed = false;
								}
							}
							bulletin = curBulletin;
							bulletinTitle = TextUtils.isEmpty(curTitle) ? "" : curTitle;
							// An empty director leaves isDirector unchanged.
							directorId = jsonObject.optString("director");
							if (!TextUtils.isEmpty(directorId))
								isDirector = directorId.equalsIgnoreCase(ChatSession.getUserId());
							groupName = jsonObject.optString("name");
							ChatLogger.logTrace("o_chat_groupchat_groupInfo_success", "" + groupId + ""
									+ groupType + "|memCount:" + totalMember);
						}
						final boolean isSuccess = isGetSuc;
						// The fields above are updated on the callback thread; only the view
						// changes run on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateRecommendVisibility();
								if (isDirector) {
									recommendButton.setVisibility(View.GONE);
								}
								if (TextUtils.isEmpty(bulletin)) {
									noticeLayout.setVisibility(View.GONE);
								} else {
									noticeText.setText("" + bulletinTitle);
									if (noticeDismissed) {
										noticeLayout.setVisibility(View.GONE);
									} else {
										noticeLayout.setVisibility(View.VISIBLE);
									}
								}
								if(isSuccess){
									detailButton.setVisibility(View.VISIBLE);
								}else{
									detailButton.setVisibility(View.GONE);
								}
							}
						});
					}
				} catch (Exception e) {
					LogUtils.e("throw exception; message = " + e.getMessage());
				}
			}
		});
	}

	@Override
	protected void onMessageDeleted(final int position) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (chatAdapter != null) {
					LogUtils.d("enter onDeleteMessageSuccessful method; position = " + position);
					
					// 视图类型0为时间消息
					if (position > 0 && position < messageList.size() - 1) {
						if (chatAdapter.getItemViewType(position - 1) == 0
								&& chatAdapter.getItemViewType(position + 1) == 0) {
							
							messageList.remove(position - 1);
							messageList.remove(position - 1);
						} else {
							messageList.remove(position);
						}
					} else if (position == messageList.size() - 1) {
						if (chatAdapter.getItemViewType(position - 1) == 0) {
							messageList.remove(position - 1);
							messageList.remove(position - 1);
						} else {
							messageList.remove(position);
						}
						// Marks the conversation read only when the last row was deleted.
						CTChatClientProxy.getInstance("ct_chat").markMessageAsRead(ConversationType.group_chat, groupId, null);
						
					} else {
						messageList.remove(position);
					}

					chatAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	
}
