/*
 * Provides behaviour shared by chat screens: a location broadcast receiver, a popup of copy,
 * forward and delete actions over a tapped message, an image-preview confirm dialog, emoji
 * insertion into the input box, an image gallery built from the conversation, and back and volume
 * key handling. Subclasses react through empty hooks: onLocationShared, onMessageDeleted,
 * onMessageConfirmed and onMessageForwarded. The "ct_chat" client proxy is stopped on every onStop
 * and released in onDestroy.
 */
package ctrip.android.chat.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.im.model.CTChatAudioMessage;
import com.ctrip.im.model.CTChatCardMessage;
import com.ctrip.im.model.CTChatCustomMessage;
import com.ctrip.im.model.CTChatImageMessage;
import com.ctrip.im.model.CTChatLocationMessage;
import com.ctrip.im.model.CTChatMessageContent;
import com.ctrip.im.model.CTChatRemindMessage;
import com.ctrip.im.model.CTChatTextMessage;
import com.ctrip.im.service.CTChatMessage;

import ctrip.android.activity.CtripBaseActivityV2;
import ctrip.android.activity.manager.CtripDialogManager;
import ctrip.android.activity.model.CtripDialogType;
import ctrip.android.chat.R;
import ctrip.android.chat.adapter.ChatAdapter;
import ctrip.android.chat.bus.CTChatClientProxy;
import ctrip.android.chat.ui.emoji.Emoji;
import ctrip.android.chat.ui.emoji.EmojiData;
import ctrip.android.chat.ui.emoji.EmojiListener;
import ctrip.android.chat.utils.AudioPlayerManager;
import ctrip.android.chat.widget.ActionSheet;
import ctrip.android.chat.widget.ChatEditText;
import ctrip.android.fragment.dialog.CtripBaseDialogFragmentV2;
import ctrip.android.fragment.dialog.CtripDialogHandleEvent;
import ctrip.android.view.gallery.GalleryView;
import ctrip.android.view.gallery.ImageItem;
import ctrip.base.logical.component.widget.RoundAngleImageView;
import ctrip.base.logical.model.exchangeModel.CtripDialogExchangeModel;
import ctrip.business.util.DeviceInfoUtil;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.LogUtils;

public class BaseChatActivity extends BaseActivity {

	protected InputMethodManager inputMethodManager;
	protected NotificationManager notificationManager;
	/**
	 * Not assigned in this class; while it is null, the emoji listener ignores both selections and
	 * deletions.
	 */
	protected ChatEditText chatEditText;
	protected ImageButton actionButton;

	protected FrameLayout container;
	protected View operationWindowView;
	protected PopupWindow operationPopup;

	/**
	 * Not assigned in this class either; while it is null, showImageGallery only updates the
	 * message ids, and the back key skips the gallery check.
	 */
	protected GalleryView galleryView;

	/**
	 * Filled by showImageGallery with the first and last non-empty ids of the list passed in;
	 * firstMessageId stays "0" if no message has an id.
	 */
	protected String firstMessageId;
	protected String lastMessageId;
	
	protected final int requestCodeMain = 101;
	protected final int requestCodeSecondary = 102;
	protected final int requestCodeTertiary = 103;

	/**
	 * When true, leaving the chat always opens LatestActivity; when false, LatestActivity opens
	 * only if pushSource is offline_push.
	 */
	protected boolean returnToLatest = true;
	protected String pushSource = null;  // 推送来源
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction("CHAT_ACTION_LOCATION_INFO");
		// The receiver is registered here and unregistered in onDestroy; the two calls must stay
		// paired, because unregisterReceiver throws for a receiver that was never registered.
		registerReceiver(locationReceiver, filter);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The client is stopped each time the screen leaves the foreground, but it is released
		// only in onDestroy.
		CTChatClientProxy.getInstance("ct_chat").stop();

	}

	protected void hideKeyboard() {
		// runOnUiThread lets callers on any thread use this method. It does nothing if the
		// window's soft input mode is state-hidden or if no view has focus.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
					if (getCurrentFocus() != null) {
						inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate, then frees the "ct_chat" client that onStop
		// only stopped.
		unregisterReceiver(locationReceiver);
		CTChatClientProxy.getInstance("ct_chat").release();
	}

	/**
	 * The list counts as near the bottom when at most two items lie past the last visible
	 * position. For example, 50 items with last visible position 48 gives 2, so true; position 47
	 * gives 3, so false. A missing adapter or list also counts as near the bottom.
	 */
	protected boolean isNearBottom(ChatAdapter adapter, ListView listView) {
		if (adapter == null || listView == null) {
			return true;
		}

		if (adapter.getCount() - listView.getLastVisiblePosition() <= 2) {
			return true;
		}

		return false;

	}

	/**
	 * Passes the location_info extra of a CHAT_ACTION_LOCATION_INFO broadcast to onLocationShared;
	 * the extra can be null.
	 */
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("CHAT_ACTION_LOCATION_INFO".equals(intent.getAction())) {
				String locationInfo = intent.getStringExtra("location_info");
				LogUtils.d("will share location; locationInfo = " + locationInfo);
				onLocationShared(locationInfo);
			}
		}
	};

	/**
	 * Empty hook for subclasses; as a dynamically registered receiver callback, it runs on the
	 * main thread.
	 */
	protected void onLocationShared(String locationInfo) {

	}

	/**
	 * Builds a new popup on each call and picks the visible actions by content type. Text, remind
	 * and image messages show copy, forward and delete. Card and location messages hide copy and
	 * the forward icon. Audio and custom messages show only delete, without its icon.
	 */
	protected void showMessageOperationWindow(View view, final CTChatMessage message, final int position) {

		operationWindowView = View.inflate(this, R.layout.chat_message_operation_window, null);
		TextView copyBtn = (TextView) operationWindowView.findViewById(R.id.btn_chat_message_copy);
		LinearLayout forwardLL = (LinearLayout) operationWindowView.findViewById(R.id.ll_chat_message_forward);
		TextView forwardTxt = (TextView) forwardLL.findViewById(R.id.btn_chat_message_forward);
		ImageView forwardIV = (ImageView)forwardLL.findViewById(R.id.iv_chat_message_forward);
		LinearLayout deleteLL = (LinearLayout) operationWindowView.findViewById(R.id.ll_chat_message_delete);
		TextView deleteTxt = (TextView) deleteLL.findViewById(R.id.btn_chat_message_delete);
		ImageView deleteIV = (ImageView)deleteLL.findViewById(R.id.iv_chat_message_delete);
		if (message.getContent() instanceof CTChatTextMessage) {
			copyBtn.setVisibility(View.VISIBLE);
			forwardLL.setVisibility(View.VISIBLE);
			deleteLL.setVisibility(View.VISIBLE);
		} else if(message.getContent() instanceof CTChatRemindMessage){
			copyBtn.setVisibility(View.VISIBLE);
			forwardLL.setVisibility(View.VISIBLE);
			deleteLL.setVisibility(View.VISIBLE);
		}else if (message.getContent() instanceof CTChatImageMessage) {
			copyBtn.setVisibility(View.VISIBLE);
			forwardLL.setVisibility(View.VISIBLE);
			deleteLL.setVisibility(View.VISIBLE);
		} else if(message.getContent() instanceof CTChatCardMessage){
			copyBtn.setVisibility(View.GONE);
			forwardLL.setVisibility(View.VISIBLE);
			forwardIV.setVisibility(View.GONE);
			deleteLL.setVisibility(View.VISIBLE);
		} else if(message.getContent() instanceof CTChatLocationMessage){
			copyBtn.setVisibility(View.GONE);
			forwardLL.setVisibility(View.VISIBLE);
			forwardIV.setVisibility(View.GONE);
			deleteLL.setVisibility(View.VISIBLE);
		} 
		else if(message.getContent() instanceof CTChatAudioMessage){
			copyBtn.setVisibility(View.GONE);
			forwardLL.setVisibility(View.GONE);
			deleteLL.setVisibility(View.VISIBLE);
			deleteIV.setVisibility(View.GONE);
		}
		else if(message.getContent() instanceof CTChatCustomMessage){
			copyBtn.setVisibility(View.GONE);
			forwardLL.setVisibility(View.GONE);
			deleteLL.setVisibility(View.VISIBLE);
			deleteIV.setVisibility(View.GONE);
		}else {
			// Any other content type returns before a popup is built, so operationPopup keeps
			// whatever it held before.
			return;
		}

		// The view is measured before the PopupWindow exists, so the popup can take the layout's
		// natural width and height.
		operationWindowView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		operationPopup = new PopupWindow(operationWindowView, operationWindowView.getMeasuredWidth(), operationWindowView.getMeasuredHeight());
		operationPopup.setOutsideTouchable(true);
		operationPopup.setFocusable(false);
		// A background drawable combined with outside-touchable lets outside touches dismiss the
		// popup on platform versions that require a background.
		operationPopup.setBackgroundDrawable(new BitmapDrawable());
		// Example: a 600 px wide view at x=100, y=800 with a 200x80 popup places the popup at
		// x=(600-200)/2+100=300, y=800-80-5=715.
		int[] location = new int[2];
		view.getLocationOnScreen(location);

		// 弹窗水平居中于消息视图, 显示在其上方
		operationPopup.showAtLocation(view, Gravity.NO_GRAVITY, (view.getWidth() - operationPopup.getWidth()) / 2 + location[0], location[1] - operationPopup.getHeight() - 5);

		// For text and remind messages, copy puts the content on the clipboard as plain text; for
		// image messages it saves the image through AudioPlayerManager instead.
		copyBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (operationPopup != null) {
					operationPopup.dismiss();
				}
				if (message.getContent() instanceof CTChatTextMessage) {
					String msgContent = ((CTChatTextMessage) message.getContent()).getContent();
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(null, msgContent);
					clipboard.setPrimaryClip(clip);
				} else if(message.getContent() instanceof CTChatRemindMessage){
					String msgContent = ((CTChatRemindMessage) message.getContent()).getContent();
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(null, msgContent);
					clipboard.setPrimaryClip(clip);
				} else if(message.getContent() instanceof CTChatImageMessage){
					AudioPlayerManager.getInstance(getApplicationContext()).saveImage(message);
				}

			}
		});

		// Delete asks for confirmation in an action sheet, and only its first button (index 0)
		// deletes.
		deleteTxt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (operationPopup != null) {
					operationPopup.dismiss();
				}
				ActionSheet.createBuilder(getApplicationContext(), getSupportFragmentManager()).setTitle("删除该消息将不会出现在你的消息记录中").setCancelButtonTitle("取消").addButtons(new String[]{"删除"}).setCancelable(true).setListener(new ActionSheet.ActionSheetListener() {
					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
						LogUtils.d("enter onDismiss method");
					}

					@Override
					public void onButtonClick(ActionSheet actionSheet, int index) {
						LogUtils.d("enter onDismiss method, index = " + index);
						if (index == 0) {
							if (CTChatClientProxy.getInstance("ct_chat").deleteMessage(message)) {
								// These steps run only after a successful delete. If the deleted
								// message is the one currently playing, the client is stopped and
								// released and the playing state is cleared before
								// onMessageDeleted receives the adapter position.
								CTChatMessage playingMsg = AudioPlayerManager.getInstance(getApplication()).getCurrentMessage(); 
								if (playingMsg != null && playingMsg.equals(message)) {
									CTChatClientProxy.getInstance("ct_chat").stop();
									CTChatClientProxy.getInstance("ct_chat").release();
									AudioPlayerManager.getInstance(getApplication()).clearPlaying();
								}
								onMessageDeleted(position);
							}
						}

					}

				}).show();

			}
		});

		// Forward opens NewChatShareActivity with the message under share_message and request code
		// 1001; any outcome comes back through onActivityResult.
		forwardTxt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (operationPopup != null) {
					operationPopup.dismiss();
				}
				Intent intent = new Intent();
				intent.setClass(BaseChatActivity.this, NewChatShareActivity.class);
				intent.putExtra("share_message", message);
				startActivityForResult(intent, 1001);

			}

		});

	}

	protected void dismissOperationWindow() {
		if (operationPopup != null && operationPopup.isShowing()) {
			operationPopup.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (galleryView != null && galleryView.isViewPagerVisiable()) {
				galleryView.finishPageView();
				return true;
			}

			if (operationPopup != null && operationPopup.isShowing()) {
				operationPopup.dismiss();
				return true;
			} else {
				exitChat();
				return super.onKeyDown(keyCode, event);
			}

		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void exitChat() {
		if (returnToLatest) {
			startActivity(new Intent(this, LatestActivity.class));
			this.finish();
		} else {
			// A null or empty pushSource fails this check, and so does any source other than
			// offline_push compared without case, so the activity simply finishes.
			if (!TextUtils.isEmpty(pushSource) && "offline_push".equalsIgnoreCase(pushSource)) {
				startActivity(new Intent(this, LatestActivity.class));
				this.finish();
			} else {
				this.finish();
			}
		}
	}

	/**
	 * Empty hook that receives the position given to showMessageOperationWindow, called after a
	 * confirmed and successful delete.
	 */
	protected void onMessageDeleted(int position) {

	}

	// 图片预览dialog
	private CtripBaseDialogFragmentV2 imagePreviewDialog;
	private View imagePreviewView;
	/**
	 * Shows a dialog previewing an image message's thumbnail, with OK and cancel buttons; OK hands
	 * the message to onMessageConfirmed. The message content must be a CTChatImageMessage, because
	 * createImagePreviewView casts it.
	 */
	public void showImagePreview(final CTChatMessage message) {

		

		CtripDialogExchangeModel.CtripDialogExchangeModelBuilder builder = new CtripDialogExchangeModel.CtripDialogExchangeModelBuilder(CtripDialogType.CUSTOMER, "chat_message_operation_dialog");
		builder.setHasTitle(false);
		builder.setBackable(true);
		builder.setSpaceable(true);
		ImagePreviewDialog customDialog = new ImagePreviewDialog();
		customDialog.setCustomView(createImagePreviewView(this, message));
		// The custom dialog is added under the tag "work" before CtripDialogManager shows it.
		// commitAllowingStateLoss avoids the exception a plain commit throws once state has been
		// saved. The fragment the manager returns is kept so the buttons can dismiss it.
		getSupportFragmentManager().beginTransaction().add(customDialog, "work").commitAllowingStateLoss();
		imagePreviewDialog = CtripDialogManager.showDialogFragment(getSupportFragmentManager(), builder.creat(), customDialog, this);
		// The dismiss callback only writes a log line.
		imagePreviewDialog.dismissCallBack = new CtripDialogHandleEvent() {

			public void callBack() {
				LogUtils.d("dialog is dismiss");

			}
		};
	}

	/**
	 * Sizes the view to 270x180 dp, centred; the pixel values depend on density, for example
	 * 540x360 at density 2. The image comes from the local thumbnail path, or from the thumbnail
	 * URL when that path is empty.
	 */
	private View createImagePreviewView(final CtripBaseActivityV2 baseActivity, final CTChatMessage message) {

		imagePreviewView = LayoutInflater.from(baseActivity.getApplicationContext()).inflate(R.layout.chat_image_preview_dialog, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DeviceInfoUtil.getPixelFromDip(getResources().getDisplayMetrics(), 270), DeviceInfoUtil.getPixelFromDip(getResources().getDisplayMetrics(), 180));
		params.gravity = Gravity.CENTER;
		imagePreviewView.setLayoutParams(params);
		imagePreviewView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (imagePreviewDialog != null) {
					imagePreviewDialog.dismiss();
				}

			}
		});

		imagePreviewView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// onMessageConfirmed runs before the dialog is dismissed.
				onMessageConfirmed(message);
				if (imagePreviewDialog != null) {
					imagePreviewDialog.dismiss();
				}

			}
		});

		String imageUrlPath = ((CTChatImageMessage) message.getContent()).getThumbPath();
		if (TextUtils.isEmpty(imageUrlPath)) {
			imageUrlPath = ((CTChatImageMessage) message.getContent()).getThumbUrl();
		}
		
		RoundAngleImageView previewImage = (RoundAngleImageView)imagePreviewView.findViewById(R.id.iv_preview);
		ImageLoader.getInstance().displayImage(imageUrlPath, previewImage);

		return imagePreviewView;
	}

	protected void onMessageConfirmed(CTChatMessage message) {
		
	}
	protected void onMessageForwarded(CTChatMessage message) {
		
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A forward is recognised only when the result code, not the request code, is 1001 and
		// send_message holds a message.
		if(resultCode == 1001){
			CTChatMessage message = (CTChatMessage)data.getParcelableExtra("send_message");
			if(message!=null){
				onMessageForwarded(message);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}
    /**
     * Inserts the emoji text at the cursor. For example, with "ab" and the cursor at 1, the result
     * is "a" plus the text plus "b". A cursor at 2, equal to the length, or a negative one appends
     * the text at the end instead.
     */
    public EmojiListener emojiCallback = new EmojiListener() {

        @Override
        public void onEmojiSelected(Emoji emoji) {
            String text = emoji.getText();
            if (chatEditText != null && !TextUtils.isEmpty(text)) {
                int pos = chatEditText.getSelectionStart();
                Editable editable = chatEditText.getEditableText();
                if (pos >= 0 && pos < editable.length()) {
                    editable.insert(pos, text);
                } else {
                    editable.append(text);
                }
            }

        }

        @Override
        public void onEmojiDelete() {
            if (chatEditText != null) {
                EmojiData.deleteEmoji(chatEditText);
            }
        }

    };

	/**
	 * Collects every image message, in order, into gallery items and finds the tapped message's
	 * index among them. It also records the first and last non-empty ids of the whole list. A null
	 * message, or a null or empty list, returns without changing anything.
	 */
	protected void showImageGallery(View v, CTChatMessage message, List<CTChatMessage> messages) {

		if (messages == null || message == null || messages.size() == 0) {
			return;
		}

		final ArrayList<ImageItem> items = new ArrayList<ImageItem>();
		int position = 0;
		int len = messages.size();
		// "0" marks that no id has been found yet, and the loop keeps the first non-empty id; a
		// message whose id is literally "0" leaves the search open.
		firstMessageId = "0";
		for (int i = 0; i < len; i++) {
			final CTChatMessage chatMessage = messages.get(i);
			if ("0".equals(firstMessageId) && !TextUtils.isEmpty(chatMessage.getId())) {
				firstMessageId = chatMessage.getId();
			}
			final CTChatMessageContent content = chatMessage.getContent();
			if (content instanceof CTChatImageMessage) {
				ImageItem item = new ImageItem();
				item.largeUrl = ((CTChatImageMessage) content).getImageUrl();
				item.smallUrl = ((CTChatImageMessage) content).getThumbUrl();
				// A messageId of "-1" is replaced by the local id to name the item.
				item.name = "-1".equals(chatMessage.getMessageId()) ? chatMessage.getLocalId() : chatMessage.getMessageId();
				items.add(item);
				// Matching on either id finds the tapped image. For example, images at list
				// positions 2, 5 and 9 with the tap on position 5 give position 1. With no match,
				// position stays 0, and a later match overrides an earlier one.
				if (item.name.equalsIgnoreCase(message.getMessageId()) || item.name.equalsIgnoreCase(message.getLocalId())) {
					position = items.size() - 1;
				}
			}
		}
		// Scans backwards for the last message with a non-empty id; if none is found,
		// lastMessageId keeps its previous value, unlike firstMessageId, which was reset above.
		for (int i = len - 1; i >= 0; i--) {
			if (!TextUtils.isEmpty(messages.get(i).getId())) {
				lastMessageId = messages.get(i).getId();
				break;
			}
		}

		// The items are always computed, but without a galleryView only the two message ids
		// change.
		if (galleryView != null) {
			LogUtils.d("enter showImages method; items = " + items);
			galleryView.initData(v, items, position);
		}
	}

}
