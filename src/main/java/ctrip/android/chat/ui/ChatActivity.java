/*
 * Runs a one-to-one chat screen with a single partner, whose id, business type and home URL come
 * from the launching Intent. Outgoing text, location, image, audio, forwarded and shared messages
 * go through sendMessage2. It marks a message SENDING, appends it locally and hands it to the
 * shared "ct_chat" client proxy, whose callback appends it again with its final status. Received
 * messages, local history loads and pull-to-refresh pages all end in refreshMessages. That method
 * rebuilds messageList, inserting a time-separator system message whenever the gap exceeds one
 * minute, and hands the list to ChatAdapter on the UI thread. Panel, keyboard and image changes
 * are posted as what-codes to one Handler, so they run on the main thread in posting order.
 */
package ctrip.android.chat.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.ctrip.android.asyncimageloader.core.DisplayImageOptions;
import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.im.callback.CTChatAudioFinishRecorderCallBack;
import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.callback.CTChatSendMessageCallBack;
import com.ctrip.im.callback.CtripHTTPCallback;
import com.ctrip.im.chatenum.ConversationType;
import com.ctrip.im.chatenum.MessageSendStatus;
import com.ctrip.im.chatenum.SysMessageType;
import com.ctrip.im.listener.OnConnectionStatusChangedListener.ConnectionStatus;
import com.ctrip.im.listener.OnReceiveMessageListener;
import com.ctrip.im.message.CTChatMessageBuilder;
import com.ctrip.im.model.CTChatAudioMessage;
import com.ctrip.im.model.CTChatCardMessage;
import com.ctrip.im.model.CTChatCustomMessage;
import com.ctrip.im.model.CTChatImageMessage;
import com.ctrip.im.model.CTChatLocationMessage;
import com.ctrip.im.model.CTChatRemindMessage;
import com.ctrip.im.model.CTChatSysMessage;
import com.ctrip.im.model.CTChatTextMessage;
import com.ctrip.im.model.CTChatUserInfo;
import com.ctrip.im.rest.CtripHttpClient;
import com.ctrip.im.service.CTChatMessage;
import com.ctrip.im.service.CTConversationInfo;
import com.ctrip.im.user.UserBlackList;
import com.ctrip.im.user.UserInfo;
import com.ctrip.im.utils.AccountUtil;
import com.ctrip.im.utils.CTChatLogWriteUtil;
import com.ctrip.im.utils.ConnectivityUtil;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import ctrip.android.activity.manager.CtripH5Manager;
import ctrip.android.activity.task.UiHandler;
import ctrip.android.chat.R;
import ctrip.android.chat.adapter.ChatAdapter;
import ctrip.android.chat.bus.CTChatClientProxy;
import ctrip.android.chat.model.UserInfoResponse2;
import ctrip.android.chat.ui.pull2refresh.XListView;
import ctrip.android.chat.utils.ChatConfigUtil;
import ctrip.android.chat.utils.ChatHelper;
import ctrip.android.chat.utils.ChatLogger;
import ctrip.android.chat.utils.ChatSession;
import ctrip.android.chat.utils.ChatUrls;
import ctrip.android.chat.utils.BitmapUtil;
import ctrip.android.chat.utils.SettingUtil;
import ctrip.android.chat.utils.ChatTimeUtil;
import ctrip.android.chat.widget.AudioRecordButton;
import ctrip.android.chat.widget.ChatEditText;
import ctrip.android.chat.widget.ResizeLayout;
import ctrip.android.view.gallery.GalleryView;
import ctrip.base.core.util.permission.PermissionListener;
import ctrip.base.core.util.permission.PermissionsDispatcher;
import ctrip.base.logical.picupload.ImagePicker;
import ctrip.base.logical.picupload.ImagePicker.ImageInfo;
import ctrip.base.logical.picupload.ImagePickerCallback;
import ctrip.business.commhttpclient.CtripHTTPClient;
import ctrip.business.controller.CtripConfig;
import ctrip.foundation.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.LogUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面.
 */
@SuppressLint("ClickableViewAccessibility")
public class ChatActivity extends BaseChatActivity {
	static final String TAG = ChatActivity.class.getName();
	/**
	 * Read from the "uid" extra in initData and copied to the inherited chatPartnerId and
	 * currentPartnerId; every proxy call, notification cancel and profile lookup targets this id.
	 */
	private String partnerId;
	/**
	 * From the "bizType" extra, default 0. Values 0 and 1 show the list button, 5 also allows the
	 * home button, and any other value shows the settings button. Value 1 also turns on the
	 * welcome message and the uid-based profile lookup.
	 */
	private int bizType;
	/**
	 * From the "homeUrl" extra; it is stored in the partner's extend JSON under "home" and opened
	 * by the chat_shop button.
	 */
	private String homeUrl;

	/**
	 * Created in initViews with the same handler, so the adapter can post the what-codes handled
	 * there.
	 */
	private ChatAdapter chatAdapter;
	/**
	 * Refreshed in onResume while logged in; its title takes priority over the nick in
	 * updateTitle.
	 */
	private CTConversationInfo conversationInfo;
	private TextView titleText;
	private ImageView titleRing;
	private View listButton;
	private View homeButton;
	private TextView unreadText;
	private Button sendButton;
	private XListView listView;
	private ResizeLayout resizeLayout;
	private AudioRecordButton audioRecordButton;
	private ImageButton moreButton;
	private RelativeLayout moreChoosePanel;
	private ImageView settingsButton;
	/**
	 * Used in onResume to cancel the notification whose id is the hashCode of the partner's bare
	 * name.
	 */
	private NotificationManager notificationManager2;
	private ImageView voiceInputView;
	
	/**
	 * The list the adapter shows, including synthetic time separators and the welcome message. A
	 * reset replaces it with a new ArrayList rather than clearing it, so a reference held
	 * elsewhere goes stale.
	 */
	private List<CTChatMessage> messageList = new ArrayList<CTChatMessage>();
	/**
	 * True only when bizType is 1; cleared after the welcome message has been added once, so later
	 * rebuilds do not repeat it.
	 */
	boolean showWelcomeMessage;
	private LoadMoreListener refreshListener = new LoadMoreListener();
	private int selectedIndex = 0;
	/**
	 * Shared scroll flag read by appendMessage when it rebuilds the list. Send paths and the
	 * keyboard listener set it to true; a resend sets it to false.
	 */
	private boolean needScrollToBottom = false;
	/**
	 * Received time of the message that last produced a time separator; -1 means no separator yet
	 * and is restored on every reset.
	 */
	long lastMessageTime = -1;
	private ImagePicker imagePicker = null;// 选择图片
	/**
	 * Set by btnClick to record whether the current pick started from the camera (true) or the
	 * gallery (false).
	 */
	public boolean isCameraSource = false;
	/**
	 * Partner profile, filled lazily from the proxy cache or from either network lookup; read for
	 * the title, the welcome line and the home button.
	 */
	private CTChatUserInfo userInfo = null;

	/**
	 * The handler switches on these what-codes, so each value must stay distinct.
	 */
	static final int MSG_UPDATE_IMAGE = 0;
	static final int MSG_UPDATE_BIG_IMAGE = 2;
	static final int MSG_HIDE_KEY_BOARD = 3;
	static final int MSG_HIDE_MORE_PANEL = 4;
	static final int MSG_UPDATE_INPUT_UNREAD = 5;
	static final int MSG_VOICE_INPUT = 16;
	static final int MSG_KEY_INPUT = 17;
	static final int MSG_SHOW_EFFECT_PANEL = 6;
	static final int MSG_HIDE_EFFECT_PANEL = 7;
	static final int MSG_SHOW_OPERATION_WINDOW = 18;
	static final int MSG_SWITCH_EFFECT_PANEL = 8;
	static final int MSG_SHOW_MORE_PANEL = 9;
	/**
	 * Request codes passed to PermissionsDispatcher and matched again in permissionListener to
	 * pick the action to run.
	 */
	protected static final int REQUEST_CODE_TAKE_CAMERA_PHOTO = 101;
	protected static final int REQUEST_CODE_PICK_IMAGES = 102;

	/**
	 * Created without a Looper, so it is bound to the thread that builds the activity. Background
	 * callbacks post what-codes here so that view changes run on that thread in the order they
	 * were sent.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 更新头像
			case MSG_UPDATE_IMAGE:
				// MSG_UPDATE_IMAGE expects the URL in the "url" bundle entry and the target
				// ImageView in obj; an empty URL shows the default user icon without calling the
				// loader.
				String url = msg.getData().getString("url");
				ImageView imageView = (ImageView) msg.obj;
				if (!TextUtils.isEmpty(url)) {

					// The default icon covers both empty and failed loads; the image is cached in
					// memory and on disc and decoded as RGB_565, which takes 2 bytes per pixel
					// against 4 for ARGB_8888.
					DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
					builder.showImageForEmptyUri(R.drawable.chat_user_icon_default)
							.showImageOnFail(R.drawable.chat_user_icon_default).cacheInMemory(true)
							.cacheOnDisc(true)
							.bitmapConfig(Bitmap.Config.RGB_565).build(); // 设置图片解码类型

					ImageLoader.getInstance().displayImage(url, imageView, builder.build());
				}else{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.chat_user_icon_default));
				}
				break;
			// 显示图片
			case MSG_UPDATE_BIG_IMAGE:
				// Same inputs as MSG_UPDATE_IMAGE, but the view is center-cropped and a loading
				// placeholder is shown; no failure image is set.
				String imageUrl = msg.getData().getString("url");
				ImageView bigImageView = (ImageView) msg.obj;
				bigImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
						.showImageOnLoading(2130837716).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
						.build();
				ImageLoader.getInstance().displayImage(imageUrl, bigImageView, options);
				break;
			// Restores text input: the record button is hidden, the edit text is shown and the
			// toggle shows the voice icon.
			case MSG_VOICE_INPUT:
				voiceInputView.setImageResource(R.drawable.chat_voice);
				audioRecordButton.setVisibility(View.GONE);
				chatEditText.setVisibility(View.VISIBLE);
				break;
			// Only swaps the toggle to the keyboard icon and hides the soft keyboard; the record
			// button and edit text keep their visibility.
			case MSG_KEY_INPUT:
				voiceInputView.setImageResource(R.drawable.chat_keyboard);
				if (getWindow().getAttributes().softInputMode != LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;
			// 隐藏键盘
			case MSG_HIDE_KEY_BOARD:
				// The window token comes from the focused view, so hiding is attempted only while
				// the window is not in SOFT_INPUT_STATE_HIDDEN and some view has focus.
				if (getWindow().getAttributes().softInputMode != LayoutParams.SOFT_INPUT_STATE_HIDDEN &&
						getCurrentFocus() != null) {
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;
			// 隐藏更多选项板块
			case MSG_HIDE_MORE_PANEL:

				// The chat_picture entry is closed along with the panel, and the bottom bar is
				// laid out again so that it shrinks.
				if (moreChoosePanel.getVisibility() == View.VISIBLE) {
					moreChoosePanel.setVisibility(View.GONE);
					findViewById(R.id.chat_picture).setVisibility(View.GONE);
					findViewById(R.id.chat_bottom_rl).requestLayout();
				}
				break;
			// 更新未读数
			case MSG_UPDATE_INPUT_UNREAD:
				// Skipped while finishing. Counts of 100 or more show "99+": for example 57 shows
				// "57", 150 shows "99+", and 0 hides the badge.
				if (!isFinishing()) {
					int unread = msg.getData().getInt("unread", 0);
					if (unread > 0) {
						unreadText.setText((unread >= 100) ? "99+" : unread + "");
						unreadText.setVisibility(View.VISIBLE);
					} else {
						unreadText.setVisibility(View.GONE);
					}
				}
				break;
			case MSG_SHOW_EFFECT_PANEL:
				// container is the emoji frame assigned in initViews; the null checks cover
				// what-codes handled before that assignment.
				if (container != null && container.getVisibility() == View.GONE) {
					container.setVisibility(View.VISIBLE);
				}
				break;
			case MSG_HIDE_EFFECT_PANEL:
				if (container != null && container.getVisibility() == View.VISIBLE) {
					container.setVisibility(View.GONE);
				}
				break;
			case MSG_SWITCH_EFFECT_PANEL:
				if (container != null) {
					if (container.getVisibility() == View.VISIBLE) {
						container.setVisibility(View.GONE);
					} else {
						container.setVisibility(View.VISIBLE);
					}
				}
				break;
			// 切换更多选项板块
			case MSG_SHOW_MORE_PANEL:
				if (moreChoosePanel.getVisibility() == View.VISIBLE) {
					moreChoosePanel.setVisibility(View.GONE);
					findViewById(R.id.chat_picture).setVisibility(View.GONE);
					findViewById(R.id.chat_bottom_rl).requestLayout();
				} else {
					moreChoosePanel.setVisibility(View.VISIBLE);
					findViewById(R.id.chat_picture).setVisibility(View.VISIBLE);
					findViewById(R.id.chat_bottom_rl).requestLayout();
				}
				break;
			case MSG_SHOW_OPERATION_WINDOW:
				// obj must be the tapped View; the bundle carries the tapped message under
				// "current_message" and the list to page through under "message_list".
				if (msg.obj != null && msg.obj instanceof View) {
					View view = (View) msg.obj;
					Bundle bundle = msg.getData();

					CTChatMessage message = bundle.getParcelable("current_message");
					ArrayList<CTChatMessage> temp = bundle.getParcelableArrayList("message_list");
					showImageGallery(view, message, temp);
				}
				break;
			}
		}
	};

	/**
	 * One listener dispatches on view id, and most branches post several what-codes whose order
	 * sets the final panel state.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.chat_input) {

				// The flag is set before scrolling so that list rebuilds triggered while typing
				// also scroll to the end.
				needScrollToBottom = true;
				scrollToBottom();
				handler.sendEmptyMessage(MSG_HIDE_EFFECT_PANEL);
				handler.sendEmptyMessage(MSG_HIDE_MORE_PANEL);
			}
			else if (v.getId() == R.id.chat_btn_more) {
				// Queued in order: restore text input, hide the keyboard, close the emoji panel,
				// then toggle the more panel.
				ChatLogger.logAction("im_privatechat_clickplus",partnerId);
				handler.sendEmptyMessage(MSG_VOICE_INPUT);
				handler.sendEmptyMessage(MSG_HIDE_KEY_BOARD);
				handler.sendEmptyMessage(MSG_HIDE_EFFECT_PANEL);
				handler.sendEmptyMessage(MSG_SHOW_MORE_PANEL);
			}
			else if (v.getId() == R.id.chat_back_button) {
				exitChat();
			}
			else if (v.getId() == R.id.chat_list_button) {
				Intent intent = new Intent(ChatActivity.this, LatestActivity.class);
				startActivity(intent);
			}
			else if (v.getId() == R.id.chat_send_button) {
				String content = chatEditText.getText().toString();
				sendTextMessage(content);
			}
			else if (v.getId() == R.id.chat_jump_set_cache) {
				// Opens the per-user settings screen with the same uid and bizType this chat was
				// started with.
				Intent intent = new Intent(ChatActivity.this, UserMessageSetActivity.class);
				intent.putExtra("uid", partnerId);
				intent.putExtra("bizType", bizType);
				ChatActivity.this.startActivity(intent);
			}
			else if (v.getId() == R.id.chat_shop) {
				// The click listener is attached only when bizType is 5 and homeUrl is non-empty
				// (see initViews), so homeUrl is set here.
				CtripH5Manager.goToH5AdvContainerWithWebviewHistoryBack(getApplication(),homeUrl,null);
			}
			else if (v.getId() == R.id.chat_btn_emoji) {
				// Same sequence as the more button, except that the more panel is closed and the
				// emoji panel is toggled.
				handler.sendEmptyMessage(MSG_VOICE_INPUT);
				handler.sendEmptyMessage(MSG_HIDE_KEY_BOARD);
				handler.sendEmptyMessage(MSG_HIDE_MORE_PANEL);
				handler.sendEmptyMessage(MSG_SWITCH_EFFECT_PANEL);
			}
			else if (v.getId() == R.id.chat_voice_input) {				
				// With the recorder showing, this returns to text input. Otherwise it closes every
				// panel and asks for permissions, and toggleVoiceInput runs only from the granted
				// callback.
				if (audioRecordButton.getVisibility() == View.VISIBLE) {
					handler.sendEmptyMessage(MSG_VOICE_INPUT);
				}else{
					handler.sendEmptyMessage(MSG_HIDE_KEY_BOARD);
					handler.sendEmptyMessage(MSG_HIDE_EFFECT_PANEL);
					handler.sendEmptyMessage(MSG_HIDE_MORE_PANEL);
					checkAudioPermission();
				}
			}
		}
	};
	
	/**
	 * Whitespace-only input is ignored and left in the box: "   " trims to empty, so nothing is
	 * sent. Other text is sent untrimmed.
	 */
	private void sendTextMessage(String text) {
		CTChatMessage message = null;
		if(text!=null && !TextUtils.isEmpty(text.trim())){
			try {
				message = CTChatMessageBuilder.createTextMessage(ConversationType.chat, partnerId,  text);
			} catch (Exception e) {
				LogUtil.d(e.getMessage());
			}
			// Set before sending so that both the SENDING rebuild and the callback rebuild scroll
			// to the end.
			needScrollToBottom = true;
			sendMessage2(message, needScrollToBottom);
			// The input is cleared here. afterTextChanged then restores the more
			// button.
			chatEditText.setText(null);
			// setText(null) runs the watcher synchronously, which sets GONE; this line then runs,
			// so the button ends INVISIBLE.
			sendButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onLocationShared(String locationremark) {
		if (!TextUtils.isEmpty(locationremark)) {
			try {
				JSONObject jsonObject = new JSONObject(locationremark);
				jsonObject = jsonObject.getJSONObject("location");
				if (null != jsonObject) {
					if (locationremark.contains("lng") && locationremark.contains("lng")) {
						double longitude = jsonObject.optDouble("lng");
						double latitude = jsonObject.optDouble("lat");
						String address = jsonObject.optString("address");
						String country = jsonObject.optString("country");

						String city = jsonObject.optString("city");
						String poiname = jsonObject.optString("poiname");
						String thumburl = jsonObject.optString("thumburl");

						if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(thumburl)) {
							CTChatMessage message = CTChatMessageBuilder.creatLocationMessage(ConversationType.chat,
									partnerId, longitude, latitude, address, country);
							// The builder sets only coordinates, address and country, so city, POI
							// name and thumbnail URL are copied onto the content afterwards.
							CTChatLocationMessage locationMessage = (CTChatLocationMessage)message.getContent();
							locationMessage.setCity(city);
							locationMessage.setPoiname(poiname);
							locationMessage.setThumburl(thumburl);
							needScrollToBottom = true;
							sendMessage2(message, needScrollToBottom);
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e("sendLocationMessage throw exception = " + e.getMessage());
			}
		}
	}
	
	@Override
	protected void onMessageForwarded(CTChatMessage message) {
		sendMessage2(message, true);
	}

	@Override
	protected void onMessageConfirmed(CTChatMessage message){
		try {
			CTChatImageMessage imageMessage = (CTChatImageMessage) message.getContent();
			String largeImage = imageMessage.getImageUrl();
			String big_image_path = TextUtils.isEmpty(largeImage) ? imageMessage.getImagePath() : largeImage;
			
			CTChatMessage ctMessage = CTChatMessageBuilder.creatImageMessage(ConversationType.chat, partnerId,
					big_image_path);
			ctMessage.setContent(message.getContent());
			
			sendMessage2(ctMessage, true);
		} catch (Exception e) {
			LogUtils.e("sendImageMessage error; message = " + e.getMessage());
		}
	}

	/**
	 * Each message is appended twice: once here as SENDING, and again from the callback once the
	 * proxy has set its final status. appendMessage adds the object only if it is absent and then
	 * rebuilds the list, so the second call refreshes the status shown. Both callback branches do
	 * the same thing. needScroll is final because the callback captures it.
	 */
	private void sendMessage2(CTChatMessage message, final boolean needScroll) {
		// The status is set before the first append so the adapter draws the sending state
		// straight away.
		message.setSendStatus(MessageSendStatus.SENDING);
		appendMessage(message);

		CTChatClientProxy proxy = CTChatClientProxy.getInstance("ct_chat");
		proxy.sendMessage(message, new CTChatSendMessageCallBack() {
			@Override
			public void onSent(CTChatMessage message, MessageSendStatus status, String errorMessage) {
				if (status == MessageSendStatus.SENT) {
					appendMessage(message);
				}
				else {
					appendMessage(message);
				}
				if(needScroll){
					scrollToBottom();
				}
			}
		});
	}

	@Override
	protected void updateConnectionStatus(final ConnectionStatus status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateTitle(status);
			}
		});
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initData, because initViews looks up views in it;
		// partnerId must be set before history loads.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity_chat);
		// Start time for the page-performance log written once by whichever profile request
		// returns first.
		startTime = System.currentTimeMillis();
		initData();
		if(ChatSession.isLoggedIn()){
			loadLocalMessages(null);
		}
		
		CTChatMessage messageForSharing = getIntent().getParcelableExtra("chat_message_share");
		// The shared message is sent only on a fresh start; when savedInstanceState is non-null
		// the activity is being recreated and the message is not sent again.
		if(messageForSharing!=null && savedInstanceState == null){
			sendMessage2(messageForSharing, true);
		}
		
		registerListeners();
		// Messages are marked read only while this activity is the top activity, followed by a
		// refresh of the unread badge.
		if (SettingUtil.isTopActivity(getApplicationContext(),
				ChatActivity.this.getClass().getName())) {
			CTChatClientProxy proxy = CTChatClientProxy.getInstance("ct_chat");
			proxy.markMessageAsRead(ConversationType.chat, partnerId,null);
			refreshUnreadCount();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(ChatSession.isLoggedIn()){
			loadLocalMessages(null);
			
			CTChatClientProxy chatProxy = CTChatClientProxy.getInstance("ct_chat");
			conversationInfo = chatProxy.getConversation(ConversationType.chat, partnerId, null);
		}
			
		notificationManager2.cancel(AccountUtil.parseBareName(partnerId).hashCode());
		UserBlackList userBlackList = ChatHelper.getBlackList(this, partnerId);
		if (null != userBlackList) {
			titleRing.setVisibility(userBlackList.getStatus() != 0 ? View.VISIBLE : View.GONE);
		} else {
			titleRing.setVisibility(View.GONE);
		}
		
		CTChatClientProxy chatProxy = CTChatClientProxy.getInstance("ct_chat");
		chatProxy.doMessageReadReceipt(ConversationType.chat, ChatSession.getCurrentUserId(), partnerId, null);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The extras must be read before initViews, because header buttons depend on bizType and
	 * homeUrl. initViews must run before loadUserInfo, whose home-button refresh touches
	 * homeButton.
	 */
	private void initData() {
		imagePicker = new ImagePicker(ChatActivity.this);

		// The keyboard starts hidden; the MSG_HIDE_KEY_BOARD and MSG_KEY_INPUT checks compare
		// against SOFT_INPUT_STATE_HIDDEN, not this value.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		messageReceiver = new MessageReceiver();

		Intent intent = getIntent();
		returnToLatest = intent.getBooleanExtra("chat_from_latest", false);
		pushSource = intent.getStringExtra("chat_from_offline_push");
		
		partnerId = intent.getStringExtra("uid");
		chatPartnerId = partnerId;
		
		currentPartnerId = partnerId;
		bizType = intent.getIntExtra("bizType", 0);
		homeUrl = intent.getStringExtra("homeUrl");
		// The welcome line is used only for bizType 1.
		showWelcomeMessage = (bizType == 1);

		notificationManager2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		initViews();
		syncUserInfo();
		loadUserInfo();

		PageCode = "IM_privatechat";
		// Page tags use the current user id, partner id and bizType, separated by " |".
		PageDescription = "ownerId:" + ChatSession.getCurrentUserId()+ " |partnerId: " + partnerId + " |bizType: " + bizType;
	}
	
	/**
	 * Registers the partner with the proxy, storing homeUrl under "home" in the extend JSON. With
	 * a null homeUrl, org.json's put removes the key, so extend is "{}". Any failure is dropped
	 * silently.
	 */
	private void syncUserInfo(){
		try {
			CTChatUserInfo info = new CTChatUserInfo();
			info.setUserID(partnerId);
			info.setBizType(bizType);
			JSONObject json = new JSONObject();
			json.put("home", homeUrl);
			info.setExtend(json.toString());
			
			CTChatClientProxy proxy = CTChatClientProxy.getInstance("ct_chat");
			proxy.setUserInfo(info);
		} catch (Exception e) {
		}
	}

	/**
	 * Looks up every view, wires the listeners and builds the adapter and emoji panel. For
	 * example, bizType 5 with a non-empty homeUrl shows the list and home buttons and hides
	 * settings, while bizType 3 shows only settings.
	 */
	private void initViews() {
		titleText = (TextView)findViewById(R.id.chat_title_text);
		titleRing = (ImageView)findViewById(R.id.chat_title_image_ring);
		
		homeButton = findViewById(R.id.chat_shop);
		listButton = findViewById(R.id.chat_list_button);

		unreadText = (TextView)findViewById(R.id.chat_unread_text);

		moreButton = (ImageButton) findViewById(R.id.chat_btn_more);
		moreChoosePanel = (RelativeLayout) findViewById(R.id.chat_send_msg_moreChoose);
		resizeLayout = (ResizeLayout) findViewById(R.id.resizeLayout);
		
		settingsButton = (ImageView) findViewById(R.id.chat_jump_set_cache);
		sendButton = (Button)findViewById(R.id.chat_send_button);
		
		container = (FrameLayout)findViewById(R.id.fl_emoji);
		
		actionButton = (ImageButton)findViewById(R.id.chat_btn_emoji);
		audioRecordButton = (AudioRecordButton)findViewById(R.id.recordButton);
		voiceInputView = (ImageView)findViewById(R.id.chat_voice_input);
		voiceInputView.setOnClickListener(onClickListener);
		if (bizType == 0 || bizType == 1) {
			listButton.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.GONE);
		}
		else if (bizType == 5) {
			listButton.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.GONE);
			if(!TextUtils.isEmpty(homeUrl)){
				homeButton.setVisibility(View.VISIBLE);
				homeButton.setOnClickListener(onClickListener);
			}
		}
		else {
			listButton.setVisibility(View.GONE);
			settingsButton.setVisibility(View.VISIBLE);
		}
		moreButton.setOnClickListener(onClickListener);
		actionButton.setOnClickListener(onClickListener);
		findViewById(R.id.chat_back_button).setOnClickListener(onClickListener);
		listButton.setOnClickListener(onClickListener);
		chatEditText = (ChatEditText)findViewById(R.id.chat_input);
		// A message pasted into the input is not sent; it opens the image preview instead.
		chatEditText.addOnCTChatMessagePausedListener(new ChatEditText.PasteListener() {
			@Override
			public void onMessagePasted(CTChatMessage message) {
				showImagePreview(message);
			}
		});

		chatEditText.setOnClickListener(onClickListener);
		chatEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					String content = chatEditText.getText().toString();
					sendTextMessage(content);
					result = true;
				}
				return result;
			}

		});
		

		chatEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s.toString())) {
					sendButton.setVisibility(View.GONE);
					moreButton.setVisibility(View.VISIBLE);
				}
				else {
					sendButton.setVisibility(View.VISIBLE);
					moreButton.setVisibility(View.GONE);

				}
				// 限制最多输入字符
				if (s.toString().length() >= 300) {
					Toast.makeText(getApplicationContext(), R.string.input_text_to_long, Toast.LENGTH_LONG).show();
				}
			}
		});

		sendButton.setOnClickListener(onClickListener);
		settingsButton.setOnClickListener(onClickListener);
		listView = (XListView) findViewById(R.id.chat_listview);
		// Pull-up loading is disabled; pull-down refresh calls LoadMoreListener.onRefresh to fetch
		// older history.
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setPullLoadEnable(false); // 隐藏加载更多模块
		listView.setPullRefreshEnable(true);// 启用刷新功能
		listView.setXListViewListener(refreshListener);
		listView.setRefreshTime(ChatTimeUtil.formatRefreshTime(System.currentTimeMillis()));
		// 触摸列表时隐藏键盘
		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				if (moreChoosePanel.getVisibility() == View.VISIBLE) {
					moreChoosePanel.setVisibility(View.GONE);
				}
				handler.sendEmptyMessage(MSG_HIDE_EFFECT_PANEL);
				return false;
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Adapter positions are one ahead of messageList indexes, so position 0 is skipped
				// and position n maps to messageList[n - 1].
				if (position - 1 >= 0) {
					CTChatMessage tempMessage = messageList.get(position - 1);
					if (tempMessage == null) {
						return false;
					}

					// The operation window opens only when the long-pressed view's type matches
					// the message content, e.g. a TextView over a text message or a FrameLayout
					// over an audio message.
					if ((view instanceof TextView && tempMessage.getContent() instanceof CTChatTextMessage) ||
						(view instanceof TextView && tempMessage.getContent() instanceof CTChatRemindMessage) ||
						(view instanceof ImageView && tempMessage.getContent() instanceof CTChatImageMessage) || 
						(view instanceof RelativeLayout && tempMessage.getContent() instanceof CTChatCardMessage) ||
						(view instanceof ImageView && tempMessage.getContent() instanceof CTChatLocationMessage) || 
						(view instanceof TextView && tempMessage.getContent() instanceof CTChatCustomMessage) || 
						(view instanceof FrameLayout && tempMessage.getContent() instanceof CTChatAudioMessage)) {
						
						showMessageOperationWindow(view, tempMessage, position - 1);
						return true;					
					}
				}
				return false;
			}
		});
		// Posted through UiHandler rather than run inline, so the scroll happens on a later turn
		// of the main loop, after the keyboard-shown callback returns.
		final Runnable scrollToBottomTask = new Runnable() {
			@Override
			public void run() {
				scrollToBottom();
			}
		};
		resizeLayout.setOnSoftKeyboardListener(new ResizeLayout.SoftKeyboardListener() {
			@Override
			public void onKeyboardShown(int h) {
				needScrollToBottom = true;
				UiHandler.post(scrollToBottomTask);
			}
			@Override public void onKeyboardHidden(int h) {}
		});

		chatAdapter = new ChatAdapter(this, handler);
		chatAdapter.setResendListener(new ChatAdapter.OnResendListener() {
			@Override
			public void onResend(int position, CTChatMessage message) {
				// The status is reset on the entry at the given position, while the message object
				// passed in is the one sent again. The resend does not scroll.
				if (messageList != null && messageList.contains(message)) {
					CTChatMessage currentMessage = messageList.get(position);
					currentMessage.setSendStatus(MessageSendStatus.SENDING);
					needScrollToBottom = false;
					sendMessage2(message, needScrollToBottom);
				}
			}
		});
		listView.setAdapter(chatAdapter);

		initEmojiPanel();
		// Applies the home-button rules to the info held by ChatConfigUtil before any partner
		// profile is known.
		refreshHomeButton(ChatConfigUtil.getInstance().getUserInfo());
		
		audioRecordButton.setAudioFinishRecorderListener(new CTChatAudioFinishRecorderCallBack() {
			@Override
			public void onFinished(float seconds, String filePath) {
				// The duration is rounded to whole seconds, e.g. 3.6 becomes 4; if building or
				// sending fails, the recording is silently dropped.
				try {
					CTChatMessage message = CTChatMessageBuilder.creatAudioMessage(
							ConversationType.chat, partnerId, "语音", filePath, Math.round(seconds), "", "");
					sendMessage2(message, true);
				} catch (Exception e) {
				}
			}
		});

		galleryView = (GalleryView) findViewById(R.id.chat_image_gallery);
	}

	/**
	 * The cached proxy profile, when present, updates the home button at once. The network lookup
	 * then refines it: uid-based for bizType 1, profile URL otherwise. A proxy failure is ignored.
	 */
	private void loadUserInfo() {
		try {
			CTChatClientProxy proxy = CTChatClientProxy.getInstance("ct_chat");
			userInfo = proxy.getUserInfo(partnerId);
		} catch (Exception e) {
		}
		if (userInfo != null) {
			refreshHomeButtonAsync(userInfo);
		}
		if (bizType == 1) {
			fetchUserInfoByUid(ChatActivity.this, partnerId);
		} else {
			fetchUserProfile(ChatActivity.this, partnerId, bizType);
		}
	}

	private void updateTitle(ConnectionStatus status) {
		// Title priority: the conversation title first, then the nick, then the helper display
		// name. The display name is used when the nick is empty or equals partnerId, ignoring
		// case.
		String titleAppend = null;
		if(this.conversationInfo!=null){
			titleAppend = conversationInfo.getTitle();
		}
		if(TextUtils.isEmpty(titleAppend)){
			if(userInfo==null){
				try {
					CTChatClientProxy proxy = CTChatClientProxy.getInstance("ct_chat");
					userInfo = proxy.getUserInfo(partnerId);
				} catch (Exception e) {
				}
			}
			if(userInfo!=null){
				titleAppend = userInfo.getNick();
			}
			if(TextUtils.isEmpty(titleAppend) || titleAppend.equalsIgnoreCase(partnerId)){
				titleAppend = ChatHelper.getDisplayName(partnerId);
			}
		}
		
		// CONNECTING replaces the whole title with the connecting text; DISCONNECTED appends a
		// suffix; any other status shows the plain title.
		if(status == ConnectionStatus.CONNECTED){
			titleText.setText(titleAppend);
		}
		else if(status == ConnectionStatus.DISCONNECTED){
			titleText.setText(titleAppend + getString(R.string.chat_disconnected2));
		}
		else if(status == ConnectionStatus.CONNECTING){
			titleText.setText(getString(R.string.chat_login_running));
		}
		else{
			titleText.setText(titleAppend);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity close the keyboard and both panels, and the event still
		// goes to the default handling.
		hideKeyboard();
		if (moreChoosePanel.getVisibility() == View.VISIBLE) {
			moreChoosePanel.setVisibility(View.GONE);
		}
		handler.sendEmptyMessage(MSG_HIDE_EFFECT_PANEL);
		return super.onTouchEvent(event);
	}

	/**
	 * 刷新消息显示
	 *
	 * @param messages 待追加的消息对象
	 * @param scrollToBottom
	 *            如果为true，滚动至底部
	 * @param isReset
	 *            如果为true，则清空list并遍历
	 */
	private void refreshMessages(List<CTChatMessage> messages, boolean scrollToBottom, boolean isReset) {
		// A reset starts a fresh list and separator clock. Existing separators in the input are
		// skipped, so rebuilding from messageList regenerates them instead of duplicating them.
		if(isReset){
			messageList = new ArrayList<CTChatMessage>();
			lastMessageTime = -1;
		}
		if (null != messages && messages.size() > 0) {

			for (CTChatMessage message : messages) {
				// Null or contentless messages, and messages already in the list, are skipped.
				if(message==null || message.getContent()==null || messageList.contains(message)){
					continue;
				}
				if(message.getContent() instanceof CTChatSysMessage){
					CTChatSysMessage sysMsg = (CTChatSysMessage)message.getContent();
					if (sysMsg.getType() == SysMessageType.SYS_TIME_DEFAULT) {
						continue;
					}
				}
				// The gap is measured from the message that last opened a group, not the previous
				// one. Example for times T, T+30s, T+90s, T+200s after a reset: T opens a group
				// (far from -1), T+30s does not, T+90s does (90000 > 60000), and T+200s does
				// (110000 from T+90s). Math.abs lets an older message open a group too.
				boolean timeChanged = Math.abs(message.getReceivedTime() - lastMessageTime) > 60000;
				if ( timeChanged) {
					lastMessageTime = message.getReceivedTime();
					CTChatMessage timenote = CTChatMessage.obtain(partnerId, ConversationType.chat, 
							CTChatSysMessage.obtain(ChatTimeUtil.formatMessageTime(ChatActivity.this, lastMessageTime),
									SysMessageType.SYS_TIME_DEFAULT));
					messageList.add(timenote);
				}
				messageList.add(message);
			}
		}

		// The welcome line follows the history, with its own separator when there is no earlier
		// group or more than 60 seconds have passed. The flag is cleared only after the line is
		// added, so a failure retries on the next rebuild.
		if (showWelcomeMessage) {
			long sentTime = System.currentTimeMillis();
			boolean timeChanged = false;
			if(lastMessageTime==-1){
				timeChanged = true;
			}
			else{
				timeChanged = (sentTime - lastMessageTime) > 60000;
			}
			
			if (timeChanged) {
				CTChatMessage timenote = CTChatMessage.obtain(partnerId, ConversationType.chat, 
						CTChatSysMessage.obtain(ChatTimeUtil.formatMessageTime(ChatActivity.this, sentTime), SysMessageType.SYS_TIME_DEFAULT));
				messageList.add(timenote);
			}
			
			try {
				String title = "";
				if(userInfo == null){
					try {
						CTChatClientProxy proxy = CTChatClientProxy.getInstance("ct_chat");
						userInfo = proxy.getUserInfo(partnerId);
					} catch (Exception e) {
					}
				}
				if(userInfo!=null){
					title = userInfo.getNick();
				}
				
				if(TextUtils.isEmpty(title)||title.equalsIgnoreCase(partnerId)){
					title = ChatHelper.getDisplayName(partnerId);
				}
					
				
				CTChatSysMessage content = CTChatSysMessage.obtain(title + getResources().getString(R.string.chat_service_title), SysMessageType.SYS_DEFAULT);

				CTChatMessage welcomeMessage = CTChatMessage.obtain(partnerId, ConversationType.chat, content);
				welcomeMessage.setReceivedTime(sentTime);
				welcomeMessage.setSentTime(sentTime);
				messageList.add(welcomeMessage);
				showWelcomeMessage = false;
			} catch (Exception e) {
				LogUtil.d("addWelcomeMessage failed:" + e.getMessage());
			}
		}

		// The adapter is updated on the UI thread and any open operation window is closed, because
		// positions may have moved.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissOperationWindow();
				chatAdapter.setMessages(messageList);
			}
		});
		if (scrollToBottom) {
			scrollToBottom();
		}
		
		if (SettingUtil.isTopActivity(getApplicationContext(),ChatActivity.this.getClass().getName())) {
			CTChatClientProxy proxy = CTChatClientProxy.getInstance("ct_chat");
			proxy.markMessageAsRead(ConversationType.chat, partnerId,null);
			refreshUnreadCount();
		}
	}

	/**
	 * 滚动至最底部
	 */
	private void scrollToBottom() {
		// Scrolls to the last adapter row, e.g. 12 rows selects index 11. A single-row adapter
		// (index 0) is not scrolled. The selection is posted on the list so it runs after the
		// adapter change.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int selection = 0;
				if(listView.getAdapter()!=null){
					selection = listView.getAdapter().getCount() - 1;
				}
				if(selection>0){
					final int lastIndex = selection;
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.setSelection(lastIndex);
						}
					});
				}
			}
		});
	}

	private void loadLocalMessages(final CTChatMessage source) {
		// Queries only while the list is empty, asking for up to 20 messages with the "0" anchor,
		// which onRefresh also falls back to. A successful result resets the list and scrolls to
		// the bottom; a failure is only logged.
		synchronized(messageList){
			if(messageList==null || messageList.size()==0){
				messageList = new ArrayList<CTChatMessage>();
				CTChatClientProxy proxy = CTChatClientProxy.getInstance("ct_chat");
				proxy.getMessages(ConversationType.chat, partnerId, 20, "0", new CTChatResultCallBack<List<CTChatMessage>>() {
					@Override
					public void onResult(ErrorCode status, List<CTChatMessage> value, Exception error) {
						if(status == ErrorCode.SUCCESS){
							if (value != null) {
								refreshMessages(value, true, true);
							}
						}
						else{
							if (error != null) LogUtil.d("queryLocalMessageList failed:" , error.getMessage());
						}
					}
				});
			}
		}
	}

	// 停止刷新并更新刷新时间
	private void stopRefreshing() {
		listView.stopRefresh();
		if (ConnectivityUtil.isNetworkAvailable(this)) {
			listView.setRefreshTime(ChatTimeUtil.formatRefreshTime(System.currentTimeMillis()));
		}
		else {
			Toast.makeText(this, R.string.chat_list_refresh_network_fail, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Counts the time groups refreshMessages will open in a page, starting at 1 for the first
	 * message and adding one for each gap over 60 seconds from the last group start. Example: T,
	 * T+30s, T+2min gives 2.
	 */
	private int countMessageGroups(List<CTChatMessage> olds){
		int result = 0;
		if(null!=olds && olds.size()>0){
			long lasttime = olds.get(0).getReceivedTime();
			result++;
			for(CTChatMessage msg : olds){
				if(msg==null || msg.getContent()==null){
					continue;
				}
				if(msg.getContent() instanceof CTChatSysMessage){
					CTChatSysMessage sysMsg = (CTChatSysMessage)msg.getContent();
					if (sysMsg.getType() == SysMessageType.SYS_TIME_DEFAULT) {
						continue;
					}
				}

				if (Math.abs(msg.getReceivedTime() - lasttime) > 60000) {
					lasttime = msg.getReceivedTime();
					result++;
				}
			}
		}
		return result;
	}

	// 刷新未读消息数
	private void refreshUnreadCount() {
		// The proxy reports the unread total across all conversations. The result is routed
		// through the handler because the callback thread is not guaranteed to be the main thread.
		CTChatClientProxy proxy = CTChatClientProxy.getInstance("ct_chat");
		proxy.getAllUnreadMessageCount(new CTChatResultCallBack<Integer>() {
			@Override
			public void onResult(ErrorCode status, Integer value, Exception error) {
				if(!isFinishing() && value!=null){
					int unreadCount = value;
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt("unread", unreadCount);
					msg.setData(bundle);
					msg.what = MSG_UPDATE_INPUT_UNREAD;
					handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Adds the message only if absent, then rebuilds the whole list with a reset so separators are
	 * recomputed; scrolling follows the shared needScrollToBottom flag.
	 */
	private void appendMessage(final CTChatMessage message) {
		if(message!=null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!messageList.contains(message)) messageList.add(message);
					refreshMessages(messageList, needScrollToBottom, true);
				}
			});
		}
	}

	class LoadMoreListener implements XListView.XListViewListener {
		@Override
		public void onRefresh() {
			// The anchor is the first real message whose id is neither empty nor "-1"; separators
			// and contentless entries are passed over. With no such message, the "0" anchor is
			// used.
			String messageId = "0";
			if(messageList!=null && messageList.size()>0){
				int messageCount = messageList.size();
				for(int i=0;i<messageCount;i++){
					CTChatMessage message = messageList.get(i);
					if(message==null || message.getContent()==null){
						continue;
					}
					if(message.getContent() instanceof CTChatSysMessage){
						CTChatSysMessage sysMsg = (CTChatSysMessage)message.getContent();
						if (sysMsg.getType() == SysMessageType.SYS_TIME_DEFAULT) {
							continue;
						}
					}
					if (!TextUtils.isEmpty(message.getId()) && !"-1".equalsIgnoreCase(message.getId())) {
						messageId =  message.getId();
						break;
					}

				}
			}
			CTChatClientProxy proxy = CTChatClientProxy.getInstance("ct_chat");
			proxy.getMessages(ConversationType.chat, partnerId, 20, messageId, 
					new CTChatResultCallBack<List<CTChatMessage>>() {
						@Override
						public void onResult(ErrorCode status, List<CTChatMessage> value, Exception error) {
							if(status == ErrorCode.SUCCESS){
								if (value != null) {
									// The fetched page goes first, then the existing non-separator
									// messages, and the combined list is rebuilt with a reset. The
									// selection skips the page plus its separators: 20 messages in
									// 3 groups select row 23. A non-null empty page gives 0.
									int olds = value.size();
									int oldGroups = countMessageGroups(value);
									final int finalSelection = olds + oldGroups;
									final List<CTChatMessage> newCache = new ArrayList<CTChatMessage>();
									newCache.addAll(value);
									if(messageList==null){
										messageList = new ArrayList<CTChatMessage>();
									}
									synchronized(messageList){
										for (CTChatMessage oldMessage : messageList) {
											if (oldMessage.getContent() instanceof CTChatSysMessage 
													&& ((CTChatSysMessage) oldMessage.getContent()).getType() == SysMessageType.SYS_TIME_DEFAULT) {
												continue;
											}
											newCache.add(oldMessage);
										}
									}
									contentView.post(new Runnable() {
										@Override
										public void run() {
											stopRefreshing();
											refreshMessages(newCache, false, true);
											listView.setSelection(finalSelection);
										}
									});
								}
								else {
									// No page (null value) or a failed query only stops the
									// header, after a 50 ms delay.
									contentView.postDelayed(new Runnable() {
										@Override
										public void run() {
											stopRefreshing();
										}
									}, 50);
								}
							}
							else{
								if (error != null) LogUtil.d("queryLocalMessageList failed:" , error.getMessage());
								contentView.postDelayed(new Runnable() {
									@Override
									public void run() {
										stopRefreshing();
									}
								}, 50);
							}
						}
					});
		}

		@Override
		public void onLoadMore() {}
	}

	/**
	 * Received batches are appended without a reset, so separators continue from lastMessageTime.
	 * Auto-scroll happens only if the list was near the bottom before the update.
	 */
	class MessageReceiver implements OnReceiveMessageListener {
		@Override
		public void onReceived(final List<CTChatMessage> messages) {
			if ((null != messages) && (messages.get(0) != null)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (messageList) {
							boolean b = isNearBottom(chatAdapter, listView);
							refreshMessages(messages, b, false);
						}
					}
				});
			}
		}
	}

	/**
	 * Has the public void (View) shape that a layout onClick attribute needs. Camera and gallery
	 * go through permission checks first; location opens the location page in the H5 container.
	 */
	public void btnClick(View view) {
		if (view.getId() == R.id.chat_camera) {
			ChatLogger.logAction("im_privatechat_clickphoto",partnerId);
			isCameraSource = true;
			openCamera();
		}
		else if(view.getId() == R.id.chat_picture) {
			ChatLogger.logAction("im_privatechat_clickpicture",partnerId);
			isCameraSource = false;
			openGallery();
		}
		else if(view.getId() == R.id.chat_location) {
			CtripH5Manager.openUrl(this, ChatUrls.LOCATION_URL, "位置");
		}
	}
	
	/**
	 * Camera use needs both CAMERA and WRITE_EXTERNAL_STORAGE under
	 * REQUEST_CODE_TAKE_CAMERA_PHOTO.
	 */
	private void checkCameraPermission(){
		String[] permissions = new String[] { 
				Manifest.permission.CAMERA, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE };
		PermissionsDispatcher.checkPermissions(this, REQUEST_CODE_TAKE_CAMERA_PHOTO, permissionListener, permissions);
	}

	private void openCamera() {
		checkCameraPermission();
	}
	
	private void checkStoragePermission(){
		String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		PermissionsDispatcher.checkPermissions(this, REQUEST_CODE_PICK_IMAGES, permissionListener, permissions);
	}
	
	static final int REQUEST_CODE_TOGGLE_AUDIO_FEATURE = 103;
	
	/**
	 * Voice input needs RECORD_AUDIO and WRITE_EXTERNAL_STORAGE under
	 * REQUEST_CODE_TOGGLE_AUDIO_FEATURE.
	 */
	private void checkAudioPermission(){
		String[] permissions = new String[] { 
				Manifest.permission.RECORD_AUDIO, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE };
		PermissionsDispatcher.checkPermissions(this, REQUEST_CODE_TOGGLE_AUDIO_FEATURE, permissionListener, permissions);
	}
	
	private void openGallery() {
		checkStoragePermission();
	}

	/**
	 * Turns the dispatcher's results into actions by request code. Denied and error results do
	 * nothing, so the feature stays closed.
	 */
	PermissionListener permissionListener = new PermissionListener() {
		
		@Override
		public void onPermissionsGranted(int requestCode, int[] grantResults, String... permissionStrings) {
			if (requestCode == REQUEST_CODE_TAKE_CAMERA_PHOTO) {
				// The camera opens only when exactly the two requested permissions come back, in
				// either order; a partial grant does nothing.
				if(permissionStrings!=null && permissionStrings.length == 2
						&& (
						(Manifest.permission.CAMERA.equals(permissionStrings[0]) && 
						Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionStrings[1])) || 
						(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionStrings[0]) && 
						Manifest.permission.CAMERA.equals(permissionStrings[1]))
						)
						){
					takeCameraPhoto();
				}
			}
			else if (requestCode == REQUEST_CODE_PICK_IMAGES) {
				// The gallery opens on any grant for this code, without checking which permissions
				// came back.
				pickImagesFromGallery();
			}
			else if (requestCode == REQUEST_CODE_TOGGLE_AUDIO_FEATURE) {
				if(permissionStrings!=null && permissionStrings.length == 2
						&& (
						(Manifest.permission.RECORD_AUDIO.equals(permissionStrings[0]) && 
						Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionStrings[1])) || 
						(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionStrings[0]) && 
						Manifest.permission.RECORD_AUDIO.equals(permissionStrings[1]))
						)
						){
					toggleVoiceInput();
				}
			}
		}
		
		@Override
		public void onPermissionsError(int requestCode, int[] grantResults, String permissionString, String... permissions) {
			
		}
		
		@Override
		public void onPermissionsDenied(int requestCode, final int[] grantResults, String... permissionStrings) {
		}
		
		@Override
		public void onShowRequestPermissionRationale(int requestCode, boolean permissionChecked, String... permissionStrings) {
			// When a rationale would be shown, the permissions are requested again straight away
			// with the same request code.
			if(permissionStrings!=null && permissionStrings.length>0){
				PermissionsDispatcher.requestPermissions(ChatActivity.this, requestCode, permissionStrings);
			}
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards system results to the dispatcher, which calls permissionListener.
		PermissionsDispatcher.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionListener);
	}

	/**
	 * Switches between the recorder and the edit text, swapping the toggle icon; the keyboard is
	 * hidden only when switching to the recorder.
	 */
	private void toggleVoiceInput() {
		if (audioRecordButton.getVisibility() == View.VISIBLE) {
			audioRecordButton.setVisibility(View.GONE);
			chatEditText.setVisibility(View.VISIBLE);
			voiceInputView.setImageResource(R.drawable.chat_voice);
		}
		else {
			audioRecordButton.setVisibility(View.VISIBLE);
			chatEditText.setVisibility(View.GONE);
			voiceInputView.setImageResource(R.drawable.chat_keyboard);
			hideKeyboard();
		}
	}
	
	private void takeCameraPhoto() {
		imagePicker.openCamera(1024 * 200, false, "im",new ImagePickerCallback() {
			@Override
			public void onPickSuccess(ArrayList<ImageInfo> imageInfoList) {
				// The more panel is closed before sending; a cancelled pick does nothing.
				handler.sendEmptyMessage(MSG_HIDE_MORE_PANEL);
				sendPickedImages(imageInfoList);
			}
			
			@Override
			public void onPickCancel() {
			}
		});
	}
	
	private void pickImagesFromGallery() {
		imagePicker.openImagePicker(3, 1024 * 200, false, false, "", "im",new ImagePickerCallback() {
			@Override
			public void onPickSuccess(ArrayList<ImageInfo> imageInfoList) {
				handler.sendEmptyMessage(MSG_HIDE_MORE_PANEL);
				sendPickedImages(imageInfoList);
			}
			
			@Override
			public void onPickCancel() {
			}
		});
	}
	
	
	private void sendPickedImages(List<ImageInfo> data) {
		if(data!=null){
			for(ImageInfo info : data){
				try {
					String tempPath = info.originImagePath;
	                String thumbPath = info.thumbnailPath;
	                String imagePath = info.imagePath;
	                
	                if(!TextUtils.isEmpty(tempPath) && !TextUtils.isEmpty(thumbPath) && !TextUtils.isEmpty(imagePath)){
	                	CTChatMessage message = CTChatMessageBuilder.creatImageMessage(ConversationType.chat, partnerId,  tempPath);

						CTChatImageMessage imageMessage = (CTChatImageMessage) message.getContent();
						imageMessage.setThumbPath(thumbPath);
						imageMessage.setImagePath(imagePath);
						
						imageMessage.setThumbUrl("file://"+thumbPath);
						imageMessage.setImageUrl("file://" + imagePath);

						BitmapFactory.Options options = BitmapUtil.decodeBounds(thumbPath);
						imageMessage.setThumbWidth(options.outWidth);
						imageMessage.setThumbHeight(options.outHeight);
						
						needScrollToBottom = true;
						sendMessage2(message, needScrollToBottom);
	                }
				} catch (Exception e) {
					LogUtil.d("handlerPictures:"+e.getMessage());
				}
			}
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(imagePicker!=null){
			imagePicker.cleanUp();
		}
	}
	

	/**
	 * 通过toUser查询用户信息，异步获取
	 *
	 * @param activity
	 * @param partnerId
	 */
	private void fetchUserProfile(final Context activity, final String partnerId, final int bizType) {
		String url = ChatUrls.USER_PROFILE_URL;
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("head", CtripHTTPClient.buildRequestHead(null));
		data.put("type", "chat");
		data.put("partnerJid", ChatActivity.this.partnerId);

		CtripHttpClient.asyncPostJson(url, CtripHttpClient.mapToJsonObject(data).toString(), new CtripHTTPCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
				if (!pageLogged) {
					CTChatLogWriteUtil.logPagePerformance("ChatActivity", startTime);
					pageLogged = true;
				}
			}

			@Override
			public void onResponse(Response response) {
				try {
					byte[] respBody = response.body().bytes();

					String responseText = new String(respBody, "utf-8");
					if (!pageLogged) {
						CTChatLogWriteUtil.logPagePerformance("ChatActivity", startTime);
						pageLogged = true;
					}
					try {
						JSONObject json = new JSONObject(responseText);
						JSONObject status = json.getJSONObject("ResponseStatus");
						if (json != null && "Success".equalsIgnoreCase(status.getString("Ack"))) {
							String avatar = json.optString("avatar", "");
							String title = json.optString("name", "");
							json.optBoolean("isBlock", true);
							if(userInfo==null){
								userInfo = new CTChatUserInfo();
							}
							
							userInfo.setUserID(ChatActivity.this.partnerId);
							userInfo.setBizType(bizType);
							if (!TextUtils.isEmpty(title)) {
								userInfo.setNick(title);
							}
							if (!TextUtils.isEmpty(avatar)) {
								userInfo.setPortraitUrl(avatar);
							}

							if(!TextUtils.isEmpty(homeUrl)){
								JSONObject extend = new JSONObject();
								extend.put("home", homeUrl);
								userInfo.setExtend(extend.toString());
							}
							
							refreshHomeButtonAsync(userInfo);
						}
					} catch (Exception e) {
					}
				} catch (IOException e) {
					// rethrow declares T, which is inferred here as RuntimeException, so the
					// compiler accepts the call. The cast is erased at runtime, so the original
					// IOException escapes unchanged, and the outer throw is never reached.
					throw this.<RuntimeException>rethrow(e);
				}
			}

			// 不声明受检异常而向外抛出
			@SuppressWarnings("unchecked")
			private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
				throw (T) thrown;
			}
		});

	}
	
	/**
	 * 通过userid查询用户信息，异步获取
	 *
	 * @param context
	 */
	private void fetchUserInfoByUid(Context context, final String uid) {
		CtripHTTPClient ctripClient = CtripHTTPClient.getNewClient();
		Map<String, Object> dataMap = new HashMap<String, Object>();

		JSONArray uidList = new JSONArray();
		try {
			uidList.put(0, uid);
		} catch (JSONException e) {
			LogUtils.e("throw exception; message = " + e.getMessage());
			return;
		}

		dataMap.put("uidList", uidList);
		dataMap.put("head", CtripHTTPClient.buildRequestHead(null));

		JSONObject json = ChatHelper.mapToJson(dataMap);
		String apiUrl = CtripConfig.USER_INFO_URL_PREFIX + "GetNativeMerchantListByUidList.json";

		ctripClient.asyncPost(apiUrl, json.toString(), new ctrip.business.commhttpclient.CtripHTTPCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
				ChatLogger.logEvent("o_chat_userinfofailure", "type:gs|userid:"+uid);
				if (!pageLogged) {
					CTChatLogWriteUtil.logPagePerformance("ChatActivity", startTime);
					pageLogged = true;
				}
			}

			@Override
			public void onResponse(Response response) {
				try {
					if (!pageLogged) {
						CTChatLogWriteUtil.logPagePerformance("ChatActivity", startTime);
						pageLogged = true;
					}
					
					ChatLogger.logEvent("o_chat_userinfosuccess", "type:gs|userid:" + uid);
					ResponseBody body = response.body();
					UserInfoResponse2 userInfoResponse = UserInfoResponse2.parse(new String(body.bytes(), "utf-8"));

					if (userInfoResponse != null && userInfoResponse.isSuccess()) {
						List<UserInfoResponse2.UserInfoItem> items = userInfoResponse.getItems();
						if (items != null) {
							for (UserInfoResponse2.UserInfoItem item : items) {
								if (item != null) {
									UserInfo userInfoNative = item.getUserInfo();
									if (userInfoNative != null && partnerId.equalsIgnoreCase(userInfoNative.getUserName())) {
										if(userInfo==null){
											userInfo = new CTChatUserInfo();
										}
										if (!TextUtils.isEmpty(userInfoNative.getUserName())) {
											userInfo.setUserID(userInfoNative.getUserName());
										}
										if (!TextUtils.isEmpty(userInfoNative.getNickName())) {
											userInfo.setNick(userInfoNative.getNickName());
										}
										if (userInfoNative.getGender() != null) {
											userInfo.setGender(userInfoNative.getGender());
										}

										userInfo.setBizType(1);
										if (!TextUtils.isEmpty(userInfoNative.getAvatar())) {
											userInfo.setPortraitUrl(userInfoNative.getAvatar());
										}

										if(!TextUtils.isEmpty(userInfoNative.getHomePage())){
											JSONObject extend = new JSONObject();
											extend.put("home", userInfoNative.getHomePage());
											userInfo.setExtend(extend.toString());
										}
									}
								}
							}
						}
						
						// Runs after the loop even when no item matched.
						refreshHomeButton(userInfo);
					} else if (userInfoResponse != null) {
						LogUtil.d(userInfoResponse.getErrorMessage());
					}

				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * 刷新个人主页对应按钮
	 */
	protected void refreshHomeButtonAsync(final CTChatUserInfo info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshHomeButton(ChatConfigUtil.getInstance().getUserInfo());		
				
				String extend = info.getExtend();
				String homeUrl = null;
				try {
					JSONObject json = new JSONObject(extend);
					homeUrl = json.optString("home", "");
				} catch (Exception e) {
				}
				
				if (null != info && 1 == info.getBizType() && !TextUtils.isEmpty(homeUrl)) {
					homeButton.setVisibility(View.VISIBLE);
					final String plainUrl = homeUrl;
					homeButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							CtripH5Manager.goToH5Container(ChatActivity.this, plainUrl, info.getNick(), "", false);
							ChatLogger.logEvent("o_chat_homepage", null);
						}
					});
				} else if(bizType == 5 && !TextUtils.isEmpty(homeUrl)) {
					homeButton.setVisibility(View.VISIBLE);
				}else{
					homeButton.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * 刷新个人主页对应按钮
	 */
	private void refreshHomeButton(final CTChatUserInfo info) {
		String extend = info.getExtend();
		String homeUrl = null;
		try {
			JSONObject json = new JSONObject(extend);
			homeUrl = json.optString("home", "");
		} catch (Exception e) {
		}
		
		if (null != info && 1 == info.getBizType() && !TextUtils.isEmpty(homeUrl)) {
			homeButton.setVisibility(View.VISIBLE);
			final String plainUrl = homeUrl;
			homeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CtripH5Manager.goToH5Container(ChatActivity.this, plainUrl, info.getNick(), "", false);
					ChatLogger.logEvent("o_chat_homepage", null);
				}
			});
		} else if(bizType == 5 && !TextUtils.isEmpty(homeUrl)) {
			homeButton.setVisibility(View.VISIBLE);
		}else{
			homeButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onMessageDeleted(final int position) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (chatAdapter != null) {
					LogUtils.d("enter onDeleteMessageSuccessful method; position = " + position);
					if (position > 0 && position < messageList.size() - 1) {
						//删除时间提醒
						if (chatAdapter.getItemViewType(position-1) == 0 && chatAdapter.getItemViewType( position + 1) == 0) {
							messageList.remove(position - 1);
							messageList.remove(position - 1);
						}
						else{
							messageList.remove(position);
						}
					} else if(position == messageList.size()-1) {
						//删除时间提醒
						if (chatAdapter.getItemViewType(position-1) == 0) {
							messageList.remove(position - 1);
							messageList.remove(position - 1);
						}
						else{
							messageList.remove(position);
						}
						CTChatClientProxy proxy = CTChatClientProxy.getInstance("ct_chat");
						proxy.markMessageAsRead(ConversationType.chat, partnerId,null);
					} else {
						messageList.remove(position);
					}
					chatAdapter.notifyDataSetChanged();
				}
			}
		});
	}

}
