/*
 * Binds a list of chat messages to a ListView. Each message gets one of eighteen row layouts,
 * picked from its content class and from whether the current user sent it. getMessageViewType maps
 * each message to a type number. getView inflates that type's layout once, keeps a holder in the
 * view tag, and refills every field on each bind. Avatar, thumbnail and image-detail requests are
 * not handled here; they are sent as Messages to the Handler given at construction. Per-sender
 * lookups are memoised in HashMaps. Voice rows share playback fields that playVoice writes and
 * getView reads to redraw the playing row.
 */
package ctrip.android.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.im.CTChatClient;
import com.ctrip.im.callback.CTChatPalyCallBack;
import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.chatenum.ConversationType;
import com.ctrip.im.chatenum.MessageDirection;
import com.ctrip.im.chatenum.MessagePlayStatus;
import com.ctrip.im.chatenum.MessageSendStatus;
import com.ctrip.im.chatenum.SysMessageType;
import com.ctrip.im.files.CtripFileDownload;
import com.ctrip.im.model.CTChatAudioMessage;
import com.ctrip.im.model.CTChatCardMessage;
import com.ctrip.im.model.CTChatCustomMessage;
import com.ctrip.im.model.CTChatCustomSysMessage;
import com.ctrip.im.model.CTChatImageMessage;
import com.ctrip.im.model.CTChatLocationMessage;
import com.ctrip.im.model.CTChatMessageContent;
import com.ctrip.im.model.CTChatRemindMessage;
import com.ctrip.im.model.CTChatSysMessage;
import com.ctrip.im.model.CTChatTextMessage;
import com.ctrip.im.orm.UserRecord;
import com.ctrip.im.service.CTChatMessage;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.android.activity.CtripBaseActivityV2;
import ctrip.android.activity.manager.CtripDialogManager;
import ctrip.android.activity.manager.CtripH5Manager;
import ctrip.android.activity.model.CtripDialogType;
import ctrip.android.activity.task.UiHandler;
import ctrip.android.chat.R;
import ctrip.android.chat.adapter.holder.VoiceHolder;
import ctrip.android.chat.adapter.holder.SysMessageHolder;
import ctrip.android.chat.adapter.holder.MixImageHolder;
import ctrip.android.chat.adapter.holder.ImageMessageHolder;
import ctrip.android.chat.adapter.holder.LocationHolder;
import ctrip.android.chat.adapter.holder.TextMessageHolder;
import ctrip.android.chat.bus.CTChatClientProxy;
import ctrip.android.chat.model.UserInfoResponse;
import ctrip.android.chat.utils.AudioPlayerManager;
import ctrip.android.chat.utils.ChatHelper;
import ctrip.android.chat.utils.ChatLogger;
import ctrip.android.chat.utils.ChatNavigator;
import ctrip.android.chat.utils.ChatSession;
import ctrip.android.chat.utils.ChatUrls;
import ctrip.android.chat.utils.OverlayImageView;
import ctrip.android.chat.widget.LinkMovementFactory;
import ctrip.android.chat.widget.LinkTextView;
import ctrip.android.fragment.dialog.CtripHandleDialogFragmentEvent;
import ctrip.base.logical.component.CtripBaseApplication;
import ctrip.base.logical.model.exchangeModel.CtripDialogExchangeModel;
import ctrip.business.commhttpclient.CtripHTTPCallback;
import ctrip.business.commhttpclient.CtripHTTPClient;
import ctrip.business.controller.CtripConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.LogUtils;
import org.json.JSONObject;

/**
 * getCount reports zero rows until setMessages supplies a list, so the adapter can be attached to
 * a ListView before any data exists. The context is used for inflation, profile navigation, H5
 * pages and user lookups. PhoneSpan also casts it to CtripBaseActivityV2 to show the call dialog,
 * so phone links only work when the adapter was built with that kind of activity.
 */
public class ChatAdapter extends BaseAdapter {

    /**
     * A single Animation object, loaded once, is started on every status icon that shows the
     * sending spinner. Rows do not get their own copies, so clearAnimation and startAnimation
     * calls from different rows all use this one instance.
     */
    private Animation sendingAnimation;
    private Context context;
    private LayoutInflater inflater;
    /**
     * This is the caller's list, held by reference and never copied. It is null until setMessages
     * is called. If the caller changes the list afterwards, it must call notifyDataSetChanged
     * itself, or the ListView and this adapter disagree about positions.
     */
    private List<CTChatMessage> messages;
    /**
     * Receives every image-related request as an android.os.Message with the target view in obj.
     * Code 0 comes from loadImage for avatars. Code 2 carries content thumbnails and map images.
     * Code 18 comes from showMessageDetail. The URL or message bundle travels in the Message data.
     */
    private Handler handler;
    /**
     * Maps a sender JID to its display nickname. An entry is written the first time a sender is
     * bound and is then reused for the adapter's lifetime. Lookups use containsKey, so a stored
     * null or empty name is reused and not fetched again. Group and one-to-one lookups write to
     * the same map under the bare JID.
     */
    private HashMap<String, String> nicknameCache;
    /**
     * Maps a sender JID to an avatar URL. The only writer is loadAvatar, and only when the local
     * UserRecord holds a non-empty avatar for that sender. A hit skips both the local lookup and
     * the server request.
     */
    private HashMap<String, String> avatarCache;
    /**
     * Works as a set: key and value are both the JID of someone found to be the group owner. Only
     * positive results are stored. For senders who are not owners, ChatUrls.getGroupOwnerJid is
     * called again on every bind. The key is the JID alone, with no group part.
     */
    private HashMap<String, String> groupShownCache;
    /**
     * Tracks voice downloads, keyed by the row position as a decimal string. The value "1" means a
     * download is running and the spinner shows. The value "2" means the download failed and the
     * error icon shows. The entry is removed once the download succeeds. Because the key is the
     * list index and not the message, an entry stays with the index.
     */
    private HashMap<String, String> voiceStatusMap;
    /**
     * Receives taps on an error status icon of the user's own messages. When it is null, those
     * taps do nothing.
     */
    private OnResendListener resendListener;
    /**
     * Receives long presses on other people's avatars. When it is null, the long press is still
     * consumed but nothing else happens.
     */
    private OnAvatarLongClickListener longClickListener;

    //maxWidth
    private int maxBubbleWidth;
    /**
     * Both widths are pixel values set once from the screen width in the constructor, 70 percent
     * for the maximum and 15 percent for the minimum. Only voice bubbles use them, to size their
     * length layout by duration.
     */
    private int minBubbleWidth;

    View lastPlayingView = null;//记录上一次点击播放语音的控件的视图
    int playingType = 0;//记录本次点击播放语音的所属的类型
    /**
     * Set to true by playVoice and by the resume callback, and set to false by the complete,
     * pause, stop and error callbacks. getView reads it together with playingPosition to decide
     * whether a voice row draws the animated or the static background.
     */
    boolean isPlaying = false;
    /**
     * The list index of the voice row that is playing, or -1 when nothing plays. It is an index,
     * not a message id, so it refers to whatever message sits at that index.
     */
    int playingPosition = -1;

    /**
     * Static, so every ChatAdapter instance shares one client. It is created lazily the first time
     * loadAvatar has to ask the server for an avatar.
     */
    private static CtripHTTPClient httpClient = null;

    public ChatAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        inflater = LayoutInflater.from(context);
        // Loaded once here so that each bind of a sending message reuses it and does not reload
        // the animation resource.
        sendingAnimation = AnimationUtils.loadAnimation(context, R.anim.chat_sending_rotate);
        nicknameCache = new HashMap<String, String>();
        avatarCache = new HashMap<String, String>();
        groupShownCache = new HashMap<String, String>();
        voiceStatusMap = new HashMap<String, String>();

        // Reads the default display's metrics once; bubble sizes therefore do not follow later
        // screen changes while this adapter exists.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Worked example: with a 1080-pixel-wide screen, the maximum is 756 pixels and the minimum
        // is 162 pixels. Both are truncated toward zero by the int cast.
        maxBubbleWidth = (int) (outMetrics.widthPixels * 0.7f);
        minBubbleWidth = (int) (outMetrics.widthPixels * 0.15f);
    }

    /**
     * Replaces the backing list and asks the ListView to redraw. The caches keyed by JID survive
     * the replacement. voiceStatusMap, keyed by position, also survives.
     */
    public void setMessages(List<CTChatMessage> lst) {
        this.messages = lst;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list means an empty adapter, so the ListView asks for no rows and getView never
        // sees the null list.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value from getItemViewType to lie from 0 to 17. Adding a message
        // type means raising this count and adding a case to both switches in getView.
        return 18;
    }

    @Override
    public int getItemViewType(int position) {
        // A position outside the list falls back to BaseAdapter's default type, which is 0, the
        // plain system-text layout.
        if (messages != null && position < messages.size()) {
            CTChatMessage message = messages.get(position);
            return getMessageViewType(message);
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public Object getItem(int position) {
        // Has no bounds check, so an index at or beyond the size throws from List.get; only the
        // null-list case is guarded.
        return messages == null ? null : messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions. They change whenever messages are inserted before a row, so
        // they do not identify a message.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        // Relies on messages being non-null here. ListView asks only for positions below getCount,
        // which is zero while the list is null.
        final CTChatMessage msg = messages.get(position);
        CTChatMessageContent content = msg.getContent();
        //根据类型初始化每个view中的控件id
        if (convertView == null) {
            // Types 0, 1, 2 and 15 share one centred text layout. Types 3, 9 and 13 share the
            // right-hand bubble. Types 4, 10 and 14 share the left-hand bubble. The remaining
            // types come in own/other pairs: own-side holders get a statusImage, and other-side
            // holders get a senderName instead.
            switch (viewType) {
                case 0:
                case 1:
                case 2:
                case 15:
                    convertView = (inflater.inflate(R.layout.chat_msg_common, parent, false));
                    SysMessageHolder sysholder = new SysMessageHolder();
                    sysholder.messageText = (LinkTextView) convertView.findViewById(R.id.chat_message_common);
                    convertView.setTag(sysholder);
                    break;
                case 3:
                case 9:
                case 13:
                    convertView = (inflater.inflate(R.layout.chat_msg_text_self, parent, false));
                    // The own-side text layout has no sender-name view, so senderName stays null
                    // in this holder and own-side binding never touches it.
                    TextMessageHolder holder = new TextMessageHolder();
                    holder.messageText = (LinkTextView) convertView.findViewById(R.id.chat_message_text);
                    holder.statusImage = (ImageView) convertView.findViewById(R.id.chat_image_status);
                    holder.avatarImage = (ImageView) convertView.findViewById(R.id.chat_image_avatar);
                    holder.directorLayout = (LinearLayout) convertView.findViewById(R.id.chat_image_avatar_director);
                    convertView.setTag(holder);
                    break;
                case 4:
                case 10:
                case 14:
                    convertView = (inflater.inflate(R.layout.chat_msg_text_other, parent, false));
                    // The other-side holder has no statusImage, so received text rows never show
                    // send states.
                    TextMessageHolder oh = new TextMessageHolder();
                    oh.messageText = (LinkTextView) convertView.findViewById(R.id.chat_message_text);
                    oh.avatarImage = (ImageView) convertView.findViewById(R.id.chat_image_avatar_other);
                    oh.senderName = (TextView) convertView.findViewById(R.id.chat_other_uid_text);
                    oh.directorLayout = (LinearLayout) convertView.findViewById(R.id.chat_image_avatar_other_director);
                    convertView.setTag(oh);
                    break;
                case 5:
                    convertView = (inflater.inflate(R.layout.chat_msg_image_self, parent, false));
                    // Both image holders use OverlayImageView for the picture so the binding code
                    // can pass it thumbnail dimensions before the picture arrives.
                    ImageMessageHolder headerholde = new ImageMessageHolder();
                    headerholde.image = (OverlayImageView) convertView.findViewById(R.id.chat_message_image_self);
                    headerholde.statusImage = (ImageView) convertView.findViewById(R.id.chat_image_image_status_self);
                    headerholde.avatarImage = (ImageView) convertView.findViewById(R.id.chat_image_avatar_image_self);
                    headerholde.directorLayout = (LinearLayout) convertView.findViewById(R.id.chat_image_avatar_image_director_self);
                    convertView.setTag(headerholde);
                    break;
                case 6:
                    convertView = (inflater.inflate(R.layout.chat_msg_image_other, parent, false));
                    ImageMessageHolder otherh = new ImageMessageHolder();
                    otherh.image = (OverlayImageView) convertView.findViewById(R.id.chat_message_image_other);
                    otherh.avatarImage = (ImageView) convertView.findViewById(R.id.chat_image_avatar_image_other);
                    otherh.senderName = (TextView) convertView.findViewById(R.id.chat_other_uid_image);
                    otherh.directorLayout = (LinearLayout) convertView.findViewById(R.id.chat_image_avatar_image_director_other);
                    convertView.setTag(otherh);
                    break;
                case 7:
                    convertView = (inflater.inflate(R.layout.chat_msg_miximage_self, parent, false));
                    MixImageHolder mixImageHolder = new MixImageHolder();
                    mixImageHolder.image = (ImageView) convertView.findViewById(R.id.chat_message_miximage_self);
                    mixImageHolder.title = (TextView) convertView.findViewById(R.id.chat_mix_msg_title);
                    mixImageHolder.description = (TextView) convertView.findViewById(R.id.chat_mix_msg_desc);
                    mixImageHolder.tagText = (TextView) convertView.findViewById(R.id.chat_message_miximage_text_self);
                    mixImageHolder.cardLayout = (RelativeLayout) convertView.findViewById(R.id.chat_message_miximage_self_ll);
                    mixImageHolder.statusImage = (ImageView) convertView.findViewById(R.id.chat_image_miximage_status_self);
                    mixImageHolder.avatarImage = (ImageView) convertView.findViewById(R.id.chat_image_avatar_miximage_self);
                    mixImageHolder.directorLayout = (LinearLayout) convertView.findViewById(R.id.chat_image_avatar_miximage_director_self);
                    convertView.setTag(mixImageHolder);
                    break;
                case 8:
                    convertView = (inflater.inflate(R.layout.chat_msg_miximage_other, parent, false));
                    MixImageHolder otherMixImageHolder = new MixImageHolder();
                    otherMixImageHolder.image = (ImageView) convertView.findViewById(R.id.chat_message_miximage_self);
                    otherMixImageHolder.senderName = (TextView) convertView.findViewById(R.id.chat_other_uid_miximage);
                    otherMixImageHolder.title = (TextView) convertView.findViewById(R.id.chat_mix_msg_title);
                    otherMixImageHolder.description = (TextView) convertView.findViewById(R.id.chat_mix_msg_desc);
                    otherMixImageHolder.tagText = (TextView) convertView.findViewById(R.id.chat_message_miximage_text_self);
                    otherMixImageHolder.cardLayout = (RelativeLayout) convertView.findViewById(R.id.chat_message_miximage_other);
                    otherMixImageHolder.avatarImage = (ImageView) convertView.findViewById(R.id.chat_image_avatar_miximage_other);
                    otherMixImageHolder.directorLayout = (LinearLayout) convertView.findViewById(R.id.chat_image_avatar_miximage_director_other);
                    convertView.setTag(otherMixImageHolder);
                    break;
                case 11:
                    convertView = (inflater.inflate(R.layout.chat_msg_location_self, parent, false));
                    // The own-side location holder has no senderName field set. The other-side
                    // holder below has no statusImage, which is why the binding checks statusImage
                    // for null.
                    LocationHolder locationHolder = new LocationHolder();
                    locationHolder.avatarImage = (ImageView) convertView.findViewById(R.id.chat_location_avatar_image_self);
                    locationHolder.statusImage = (ImageView) convertView.findViewById(R.id.chat_location_image_status_self);
                    locationHolder.directorLayout = (LinearLayout) convertView.findViewById(R.id.chat_location_avatar_image_director_self);
                    locationHolder.mapImage = (ImageView) convertView.findViewById(R.id.chat_location_image_self);
                    locationHolder.address = (TextView) convertView.findViewById(R.id.chat_location_address_self);
                    convertView.setTag(locationHolder);
                    break;
                case 12:
                    convertView = (inflater.inflate(R.layout.chat_msg_location_other, parent, false));
                    LocationHolder otherlocationHolder = new LocationHolder();
                    otherlocationHolder.senderName = (TextView) convertView.findViewById(R.id.chat_other_uid_location);
                    otherlocationHolder.avatarImage = (ImageView) convertView.findViewById(R.id.chat_location_avatar_image_other);
                    otherlocationHolder.directorLayout = (LinearLayout) convertView.findViewById(R.id.chat_location_avatar_image_director_other);
                    otherlocationHolder.mapImage = (ImageView) convertView.findViewById(R.id.chat_location_image_other);
                    otherlocationHolder.address = (TextView) convertView.findViewById(R.id.chat_location_address_other);
                    convertView.setTag(otherlocationHolder);
                    break;
                case 16://其他用户发的语音
                    convertView = (inflater.inflate(R.layout.chat_msg_voice_other, parent, false));
                    // Only this holder sets unplayFlag; the own-side voice holder leaves it null,
                    // so code for type 17 must not touch the flag.
                    VoiceHolder vh = new VoiceHolder();
                    vh.lengthLayout = (FrameLayout) convertView
                            .findViewById(R.id.recorder_length_other);
                    vh.durationText = (TextView) convertView
                            .findViewById(R.id.recorder_time_other);
                    vh.animView = convertView.findViewById(R.id.id_recorder_anim_other);
                    vh.senderName = (TextView) convertView.findViewById(R.id.chat_other_user_name);
                    vh.avatarImage = (ImageView) convertView.findViewById(R.id.chat_voice_avatar_image_other);
                    vh.directorLayout = (LinearLayout) convertView.findViewById(R.id.chat_voice_avatar_image_director_other);
                    vh.unplayFlag = (ImageView) convertView.findViewById(R.id.iv_unplay_flag);
                    vh.statusImage = (ImageView) convertView.findViewById(R.id.chat_voice_image_status_other);
                    convertView.setTag(vh);
                    break;
                case 17://用户自己发的语音
                    convertView = (inflater.inflate(R.layout.chat_msg_voice_self, parent, false));
                    VoiceHolder selfVoicveHolder = new VoiceHolder();
                    selfVoicveHolder.lengthLayout = (FrameLayout) convertView
                            .findViewById(R.id.recorder_length);
                    selfVoicveHolder.durationText = (TextView) convertView
                            .findViewById(R.id.recorder_time);
                    selfVoicveHolder.animView = convertView.findViewById(R.id.id_recorder_anim);
                    selfVoicveHolder.statusImage = (ImageView) convertView.findViewById(R.id.chat_voice_image_status_self);
                    selfVoicveHolder.avatarImage = (ImageView) convertView.findViewById(R.id.chat_voice_avatar_image_self);
                    selfVoicveHolder.directorLayout = (LinearLayout) convertView.findViewById(R.id.chat_voice_avatar_image_director_self);
                    convertView.setTag(selfVoicveHolder);
                    break;

            }
        }
        //给每个view相关联的控件赋值
        switch (viewType) {
            case 0:
                // Type 0 is also the fallback of getMessageViewType for unknown content and for
                // exceptions, so this row can hold any content class. The instanceof test shows
                // empty text in that case and avoids a cast failure.
                SysMessageHolder sysholder = (SysMessageHolder) convertView.getTag();
                CTChatSysMessage scm = content instanceof CTChatSysMessage ? (CTChatSysMessage) content : null;
                sysholder.messageText.setText(scm != null ? scm.getContent() : "");
                break;
            case 1:
            case 2:
                SysMessageHolder sysalertholder = (SysMessageHolder) convertView.getTag();
                // The direct cast relies on getMessageViewType returning 2 only for
                // CTChatSysMessage content.
                CTChatSysMessage sysAlert = (CTChatSysMessage) content;
                sysalertholder.messageText.setText(sysAlert.getContent());
                break;
            case 15:
                SysMessageHolder sysalertholder1 = (SysMessageHolder) convertView.getTag();
                CTChatCustomSysMessage customSysAlert = (CTChatCustomSysMessage) content;
                // Custom system notices show only their title on the shared centred layout.
                sysalertholder1.messageText.setText(customSysAlert.getTitle());
                break;
            case 3:
                final TextMessageHolder holder = (TextMessageHolder) convertView.getTag();
                final CTChatTextMessage textContent = (CTChatTextMessage) content;
                // This plain text is overwritten moments later when linkifyUrls sets the spanned
                // version at the end of this case.
                holder.messageText.setText(textContent.getContent());
                String selfAvatarJid = msg.getSenderJId();
                loadAvatar(context, holder.avatarImage, selfAvatarJid);
                // Shows the group-owner badge on the user's own rows in group chats. The cache is
                // checked first. On a miss, the current user's JID is compared, ignoring case,
                // with the group owner JID looked up for this conversation partner. A match is
                // cached and shows the badge; otherwise the badge is made invisible. In one-to-one
                // chats the badge visibility is not set at all, so a recycled view keeps its
                // previous state.
                if (msg.getConversationType() == ConversationType.group_chat) {
                    if (groupShownCache.containsKey(ChatSession.getCurrentUserJid())) {
                        holder.directorLayout.setVisibility(View.VISIBLE);
                    } else if (ChatSession.getCurrentUserJid().equalsIgnoreCase(ChatUrls.getGroupOwnerJid(context, msg.getPartnerJId()))) {
                        groupShownCache.put(ChatSession.getCurrentUserJid(), ChatSession.getCurrentUserJid());
                        holder.directorLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.directorLayout.setVisibility(View.INVISIBLE);
                    }
                }
                // Tapping one's own avatar opens the user's own profile; no JID is passed, only
                // the "self" marker.
                holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatNavigator.openUserInfo(context, null, null, "self");
                    }
                });

                // Handles four send states. SENDING shows the spinning sending icon. ERROR shows
                // the error icon and makes it tappable for a resend. SENT stops the spinner and
                // removes the icon from the layout. RCV also hides it. Any other state leaves the
                // icon as the recycled view had it.
                if (MessageSendStatus.SENDING == msg.getSendStatus()) {
                    holder.statusImage.setVisibility(View.VISIBLE);
                    holder.statusImage.setImageResource(R.drawable.chat_msg_state_sending);
                    holder.statusImage.startAnimation(sendingAnimation);
                } else if (MessageSendStatus.ERROR == msg.getSendStatus()) {
                    holder.statusImage.setVisibility(View.VISIBLE);
                    holder.statusImage.setImageResource(R.drawable.chat_error);
                    holder.statusImage.clearAnimation();
                    // The tap hands the bind-time position and message to resendListener. The
                    // position is the index at the time of this bind, not at the time of the tap.
                    holder.statusImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ChatAdapter.this.resendListener != null) {
                                ChatAdapter.this.resendListener.onResend(position, msg);
                            }
                        }
                    });
                } else if (MessageSendStatus.SENT == msg.getSendStatus()) {
                    holder.statusImage.clearAnimation();
                    holder.statusImage.setVisibility(View.GONE);
                } else if (MessageSendStatus.RCV == msg.getSendStatus()) {
                    holder.statusImage.setVisibility(View.GONE);
                }
                // Own bubbles get white URL spans and no phone detection, unlike received text,
                // which goes through linkifyText.
                linkifyUrls(holder.messageText, textContent.getContent());
                break;
            case 4:
                final TextMessageHolder oh = (TextMessageHolder) convertView.getTag();
                final CTChatTextMessage otherTextContent = (CTChatTextMessage) content;
                final String otherTextJID = msg.getSenderJId();
                // The sender's avatar is requested before the group badge and name are set.
                // loadAvatar only tags the view and posts requests, so this order has no visible
                // effect.
                loadAvatar(context, oh.avatarImage, otherTextJID);
                if (msg.getConversationType() == ConversationType.group_chat) {
                    // The group badge on received rows tests the sender's JID, not the current
                    // user's. It follows the same rule: a cached owner shows the badge, a lookup
                    // match is cached and shown, and anything else is made invisible.
                    if (groupShownCache.containsKey(otherTextJID)) {
                        oh.directorLayout.setVisibility(View.VISIBLE);
                    } else if (otherTextJID.equalsIgnoreCase(ChatUrls.getGroupOwnerJid(context, msg.getPartnerJId()))) {
                        groupShownCache.put(otherTextJID, otherTextJID);
                        oh.directorLayout.setVisibility(View.VISIBLE);
                    } else {
                        oh.directorLayout.setVisibility(View.INVISIBLE);
                    }
                    // In group chats, the displayed name is ChatHelper's group nickname for this
                    // sender in this group. It is cached under the JID alone, so the first group
                    // where a sender was seen decides the cached name.
                    if (nicknameCache.containsKey(otherTextJID)) {
                        oh.senderName.setText(nicknameCache.get(otherTextJID));
                    } else {
                        String nickName = ChatHelper.getGroupNickName(context, otherTextJID, msg.getPartnerJId());
                        nicknameCache.put(otherTextJID, nickName);
                        oh.senderName.setText(nickName);
                    }
                    oh.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Group-chat avatar taps pass "2" as the second argument, and the
                            // one-to-one branch below passes "0". ChatNavigator interprets these.
                            ChatNavigator.openUserInfo(context, otherTextJID, "2", "other");
                        }
                    });
                } else {
                    String otherNickName;
                    if (nicknameCache.containsKey(otherTextJID)) {
                        otherNickName = nicknameCache.get(otherTextJID);
                    } else {
                        // In one-to-one chats the name comes from the local UserRecord. An empty
                        // result is cached too, and the check below then falls back to a display
                        // name derived from the JID.
                        otherNickName = UserRecord.getNickName(context, "", otherTextJID);
                        nicknameCache.put(otherTextJID, otherNickName);
                    }
                    // A nickname that equals the JID, ignoring case, counts as missing. For
                    // example, a stored name "ABC" for JID "abc" falls through to
                    // ChatHelper.getDisplayName, just as an empty name does.
                    if (!TextUtils.isEmpty(otherNickName) && !otherNickName.equalsIgnoreCase(otherTextJID)) {
                        oh.senderName.setText(otherNickName);
                    } else {
                        oh.senderName.setText(ChatHelper.getDisplayName(otherTextJID));
                    }
                    oh.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatNavigator.openUserInfo(context, otherTextJID, "0", "other");
                        }
                    });
                }
                // Long-pressing an avatar reports the sender to longClickListener unless the
                // sender is the current user. It returns true either way, so the press is consumed
                // and no parent long-click fires.
                oh.avatarImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null && !otherTextJID.equalsIgnoreCase(ChatSession.getCurrentUserJid())) {
                            longClickListener.onAvatarLongClick(otherTextJID);
                        }
                        return true;
                    }
                });

                // Received text gets blue spans. Phone numbers are linked only if the text
                // contains no URL.
                linkifyText(oh.messageText, otherTextContent.getContent());
                break;
            case 5:

                final ImageMessageHolder headerholder = (ImageMessageHolder) convertView.getTag();
                final CTChatImageMessage imageContent = (CTChatImageMessage) content;
                // Passes the thumbnail's width and height to the image view first. The view can
                // then take its size before the handler delivers the picture.
                headerholder.image.setImageLength(imageContent.getThumbWidth(), imageContent.getThumbHeight());
                // Code 2 sends this image view and the chosen URL to the handler, which is
                // responsible for the actual loading.
                Message hm = new Message();
                hm.what = 2;
                hm.obj = headerholder.image;
                String url = imageContent.getThumbPath();

                if (!TextUtils.isEmpty(url) && CtripFileDownload.isExistFile(url)) {
                    url = "file://" + url;
                } else {
                    url = "";
                }
                if (TextUtils.isEmpty(url)) {
                    if (!TextUtils.isEmpty(imageContent.getThumbUrl())) {
                        url = imageContent.getThumbUrl();
                    }
                }
                Bundle bd = new Bundle();
                bd.putString("url", url);
                hm.setData(bd);
                handler.sendMessage(hm);
                headerholder.image.setLongClickable(true);
                // A tap on the picture sends the view and this message to the handler under code
                // 18, via showMessageDetail.
                headerholder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessageDetail(v, msg);
                    }
                });

                String imageSelfJid = msg.getSenderJId();
                loadAvatar(context, headerholder.avatarImage, imageSelfJid);
                headerholder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatNavigator.openUserInfo(context, null, null, "self");
                    }
                });

                if (msg.getConversationType() == ConversationType.group_chat) {
                    if (groupShownCache.containsKey(ChatSession.getCurrentUserJid())) {
                        headerholder.directorLayout.setVisibility(View.VISIBLE);
                    } else if (ChatSession.getCurrentUserJid().equalsIgnoreCase(ChatUrls.getGroupOwnerJid(context, msg.getPartnerJId()))) {
                        groupShownCache.put(ChatSession.getCurrentUserJid(), ChatSession.getCurrentUserJid());
                        headerholder.directorLayout.setVisibility(View.VISIBLE);
                    } else {
                        headerholder.directorLayout.setVisibility(View.INVISIBLE);
                    }
                }
                // The status view may be absent in the own-image layout, hence the null check.
                // Here, unlike the text rows, SENT makes the icon INVISIBLE, which keeps its space
                // in the layout.
                if (headerholder.statusImage != null) {
                    if (MessageSendStatus.SENDING == msg.getSendStatus()) {
                        headerholder.statusImage.setVisibility(View.VISIBLE);
                        headerholder.statusImage.setImageResource(R.drawable.chat_msg_state_sending);
                        headerholder.statusImage.startAnimation(sendingAnimation);
                    } else if (MessageSendStatus.ERROR == msg.getSendStatus()) {
                        headerholder.statusImage.setVisibility(View.VISIBLE);
                        headerholder.statusImage.setImageResource(R.drawable.chat_error);
                        headerholder.statusImage.clearAnimation();
                        headerholder.statusImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ChatAdapter.this.resendListener != null) {
                                    ChatAdapter.this.resendListener.onResend(position, msg);
                                }
                            }
                        });
                    } else if (MessageSendStatus.SENT == msg.getSendStatus()) {
                        headerholder.statusImage.clearAnimation();
                        headerholder.statusImage.setVisibility(View.INVISIBLE);
                    } else if (MessageSendStatus.RCV == msg.getSendStatus()) {
                        headerholder.statusImage.setVisibility(View.GONE);
                    }
                }
                break;
            case 6:
                //显示其他人发的图片
                final ImageMessageHolder otherimageholder = (ImageMessageHolder) convertView.getTag();
                String imageotherJid = msg.getSenderJId();

                final CTChatImageMessage otherimageContent = (CTChatImageMessage) content;
                otherimageholder.image.setImageLength(otherimageContent.getThumbWidth(), otherimageContent.getThumbHeight());
                Message ohm = new Message();
                ohm.what = 2;
                ohm.obj = otherimageholder.image;
                Bundle obd = new Bundle();
                // Received images always use the remote thumbnail URL; no local file is checked,
                // even if one exists.
                obd.putString("url", otherimageContent.getThumbUrl());
                ohm.setData(obd);
                handler.sendMessage(ohm);
                otherimageholder.image.setLongClickable(true);
                otherimageholder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessageDetail(v, msg);
                    }
                });

                loadAvatar(context, otherimageholder.avatarImage, imageotherJid);
                if (msg.getConversationType() == ConversationType.group_chat) {
                    if (groupShownCache.containsKey(imageotherJid)) {
                        otherimageholder.directorLayout.setVisibility(View.VISIBLE);
                    } else if (imageotherJid.equalsIgnoreCase(ChatUrls.getGroupOwnerJid(context, msg.getPartnerJId()))) {
                        groupShownCache.put(imageotherJid, imageotherJid);
                        otherimageholder.directorLayout.setVisibility(View.VISIBLE);
                    } else {
                        otherimageholder.directorLayout.setVisibility(View.INVISIBLE);
                    }
                    String nickName;
                    if (nicknameCache.containsKey(imageotherJid)) {
                        nickName = nicknameCache.get(imageotherJid);
                    } else {
                        nickName = ChatHelper.getGroupNickName(context, imageotherJid, msg.getPartnerJId());

                        nicknameCache.put(imageotherJid, nickName);
                    }
                    otherimageholder.senderName.setText(nickName);

                } else {
                    String otherImageNickName;
                    if (nicknameCache.containsKey(imageotherJid)) {
                        otherImageNickName = nicknameCache.get(imageotherJid);
                    } else {
                        otherImageNickName = UserRecord.getNickName(context, "", imageotherJid);
                        nicknameCache.put(imageotherJid, otherImageNickName);
                    }
                    if (!TextUtils.isEmpty(otherImageNickName) && !otherImageNickName.equalsIgnoreCase(imageotherJid)) {
                        otherimageholder.senderName.setText(otherImageNickName);
                    } else {
                        otherimageholder.senderName.setText(ChatHelper.getDisplayName(imageotherJid));
                    }
                }
                // The second argument is chosen when the avatar is tapped, from the captured
                // message's conversation type, not when the row is bound.
                otherimageholder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (msg.getConversationType() == ConversationType.group_chat) {
                            ChatNavigator.openUserInfo(context, imageotherJid, "2", "other");
                        } else {
                            ChatNavigator.openUserInfo(context, imageotherJid, "0", "other");
                        }
                    }
                });

                otherimageholder.avatarImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null && !imageotherJid.equalsIgnoreCase(ChatSession.getCurrentUserJid())) {
                            longClickListener.onAvatarLongClick(imageotherJid);
                        }
                        return true;
                    }
                });
                break;
            case 7:
                final MixImageHolder mixHolder = (MixImageHolder) convertView.getTag();
                String mixavatarSelfJid = msg.getSenderJId();
                // All card fields stay null if the content is null. A TextView shows nothing for a
                // null text, so the card appears blank with no tag. The tag label is a fixed
                // string, used only when content exists.
                String mixImageUrl = null, mixTitle = null, mixContent = null, mixClickUrl = null, mixTag = null;
                final CTChatCardMessage mixMessageContent = (CTChatCardMessage) content;
                if (mixMessageContent != null) {
                    mixImageUrl = mixMessageContent.getImageUrl();
                    mixTitle = mixMessageContent.getTitle();
                    mixContent = mixMessageContent.getContent();
                    mixClickUrl = mixMessageContent.getClickUrl();
                    mixTag = "推荐";
                }

                mixHolder.title.setText(mixTitle);
                mixHolder.description.setText(mixContent);
                mixHolder.tagText.setText(mixTag);

                // The card opens its click URL in the H5 container with web history. The URL is
                // copied into a final local because the anonymous listener can only capture final
                // variables.
                if (mixHolder.cardLayout != null) {
                    mixHolder.cardLayout.setLongClickable(true);
                    final String finalClickUrl = mixClickUrl;
                    mixHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CtripH5Manager.goToH5AdvContainerWithWebviewHistoryBack(context, finalClickUrl, null);
                        }
                    });
                }

                // Card images go straight to the shared ImageLoader; they do not pass through the
                // handler as thumbnails and avatars do.
                ImageLoader.getInstance().displayImage(mixImageUrl, mixHolder.image);

                loadAvatar(context, mixHolder.avatarImage, mixavatarSelfJid);
                mixHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatNavigator.openUserInfo(context, null, null, "self");
                    }
                });

                if (msg.getConversationType() == ConversationType.group_chat) {
                    if (groupShownCache.containsKey(ChatSession.getCurrentUserJid())) {
                        mixHolder.directorLayout.setVisibility(View.VISIBLE);
                    } else if (ChatSession.getCurrentUserJid().equalsIgnoreCase(ChatUrls.getGroupOwnerJid(context, msg.getPartnerJId()))) {
                        groupShownCache.put(ChatSession.getCurrentUserJid(), ChatSession.getCurrentUserJid());
                        mixHolder.directorLayout.setVisibility(View.VISIBLE);
                    } else {
                        mixHolder.directorLayout.setVisibility(View.INVISIBLE);
                    }
                }

                if (MessageSendStatus.SENDING == msg.getSendStatus()) {
                    mixHolder.statusImage.setVisibility(View.VISIBLE);
                    mixHolder.statusImage.setImageResource(R.drawable.chat_msg_state_sending);
                    mixHolder.statusImage.startAnimation(sendingAnimation);
                } else if (MessageSendStatus.ERROR == msg.getSendStatus()) {
                    mixHolder.statusImage.setVisibility(View.VISIBLE);
                    mixHolder.statusImage.setImageResource(R.drawable.chat_error);
                    mixHolder.statusImage.clearAnimation();
                    mixHolder.statusImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ChatAdapter.this.resendListener != null) {
                                ChatAdapter.this.resendListener.onResend(position, msg);
                            }
                        }
                    });
                } else if (MessageSendStatus.SENT == msg.getSendStatus()) {
                    mixHolder.statusImage.clearAnimation();
                    mixHolder.statusImage.setVisibility(View.GONE);
                } else if (MessageSendStatus.RCV == msg.getSendStatus()) {
                    mixHolder.statusImage.setVisibility(View.GONE);
                }
                break;
            case 8:
                final MixImageHolder otherMixImageholder = (MixImageHolder) convertView.getTag();
                String mixImageOtherJid = msg.getSenderJId();

                String otherMixImageUrl = null, otherMixTitle = null,
                        otherMixContent = null, otherMixClickUrl = null, otherMixTag = null;
                final CTChatCardMessage otherMixMessageContent = (CTChatCardMessage) content;
                if (otherMixMessageContent != null) {
                    otherMixImageUrl = otherMixMessageContent.getImageUrl();
                    otherMixTitle = otherMixMessageContent.getTitle();
                    otherMixContent = otherMixMessageContent.getContent();
                    otherMixClickUrl = otherMixMessageContent.getClickUrl();
                    otherMixTag = "推荐";
                }

                otherMixImageholder.title.setText(otherMixTitle);
                otherMixImageholder.description.setText(otherMixContent);
                otherMixImageholder.tagText.setText(otherMixTag);
                // Unlike the own-side card, this case does not check cardLayout for null before
                // using it.
                otherMixImageholder.cardLayout.setLongClickable(true);

                final String finalotherMixClickUrl = otherMixClickUrl;
                otherMixImageholder.cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CtripH5Manager.goToH5AdvContainerWithWebviewHistoryBack(context, finalotherMixClickUrl, null);
                    }
                });

                ImageLoader.getInstance().displayImage(otherMixImageUrl, otherMixImageholder.image);

                if (msg.getConversationType() == ConversationType.group_chat) {
                    if (groupShownCache.containsKey(mixImageOtherJid)) {
                        otherMixImageholder.directorLayout.setVisibility(View.VISIBLE);
                    } else if (mixImageOtherJid.equalsIgnoreCase(ChatUrls.getGroupOwnerJid(context, msg.getPartnerJId()))) {
                        groupShownCache.put(mixImageOtherJid, mixImageOtherJid);
                        otherMixImageholder.directorLayout.setVisibility(View.VISIBLE);
                    } else {
                        otherMixImageholder.directorLayout.setVisibility(View.INVISIBLE);
                    }
                    String nickName;
                    if (nicknameCache.containsKey(mixImageOtherJid)) {
                        nickName = nicknameCache.get(mixImageOtherJid);
                    } else {
                        nickName = ChatHelper.getGroupNickName(context, mixImageOtherJid, msg.getPartnerJId());

                        nicknameCache.put(mixImageOtherJid, nickName);
                    }
                    otherMixImageholder.senderName.setText(nickName);

                } else {
                    String otherImageNickName;
                    if (nicknameCache.containsKey(mixImageOtherJid)) {
                        otherImageNickName = nicknameCache.get(mixImageOtherJid);
                    } else {
                        otherImageNickName = UserRecord.getNickName(context, "", mixImageOtherJid);
                        nicknameCache.put(mixImageOtherJid, otherImageNickName);
                    }
                    if (!TextUtils.isEmpty(otherImageNickName) && !otherImageNickName.equalsIgnoreCase(mixImageOtherJid)) {
                        otherMixImageholder.senderName.setText(otherImageNickName);
                    } else {
                        otherMixImageholder.senderName.setText(ChatHelper.getDisplayName(mixImageOtherJid));
                    }
                }
                otherMixImageholder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (msg.getConversationType() == ConversationType.group_chat) {
                            ChatNavigator.openUserInfo(context, mixImageOtherJid, "2", "other");
                        } else {
                            ChatNavigator.openUserInfo(context, mixImageOtherJid, "0", "other");
                        }
                    }
                });
                otherMixImageholder.avatarImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null && !mixImageOtherJid.equalsIgnoreCase(ChatSession.getCurrentUserJid())) {
                            longClickListener.onAvatarLongClick(mixImageOtherJid);
                        }
                        return true;
                    }
                });
                // Here the avatar is loaded after its listeners are set. loadAvatar only tags the
                // view and posts requests, so the order has no effect on the result.
                loadAvatar(context, otherMixImageholder.avatarImage, mixImageOtherJid);

                break;
            case 9:
                final TextMessageHolder ch = (TextMessageHolder) convertView.getTag();
                // Reminder messages reuse the text-bubble layout but are set as plain text,
                // without link spans, and are made long-clickable.
                final CTChatRemindMessage tipContent = (CTChatRemindMessage) content;
                ch.messageText.setText(tipContent.getContent());
                ch.messageText.setLongClickable(true);

                String tipSelfAvatarJid = msg.getSenderJId();
                loadAvatar(context, ch.avatarImage, tipSelfAvatarJid);
                if (msg.getConversationType() == ConversationType.group_chat) {
                    if (groupShownCache.containsKey(ChatSession.getCurrentUserJid())) {
                        ch.directorLayout.setVisibility(View.VISIBLE);
                    } else if (ChatSession.getCurrentUserJid().equalsIgnoreCase(ChatUrls.getGroupOwnerJid(context, msg.getPartnerJId()))) {
                        groupShownCache.put(ChatSession.getCurrentUserJid(), ChatSession.getCurrentUserJid());
                        ch.directorLayout.setVisibility(View.VISIBLE);
                    } else {
                        ch.directorLayout.setVisibility(View.INVISIBLE);
                    }
                }
                ch.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatNavigator.openUserInfo(context, null, null, "self");
                    }
                });

                // Reminder bubbles use the same four-state status handling as own text messages,
                // including the resend tap on ERROR.
                if (MessageSendStatus.SENDING == msg.getSendStatus()) {
                    ch.statusImage.setVisibility(View.VISIBLE);
                    ch.statusImage.setImageResource(R.drawable.chat_msg_state_sending);
                    ch.statusImage.startAnimation(sendingAnimation);
                } else if (MessageSendStatus.ERROR == msg.getSendStatus()) {
                    ch.statusImage.setVisibility(View.VISIBLE);
                    ch.statusImage.setImageResource(R.drawable.chat_error);
                    ch.statusImage.clearAnimation();
                    ch.statusImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ChatAdapter.this.resendListener != null) {
                                ChatAdapter.this.resendListener.onResend(position, msg);
                            }
                        }
                    });
                } else if (MessageSendStatus.SENT == msg.getSendStatus()) {
                    ch.statusImage.clearAnimation();
                    ch.statusImage.setVisibility(View.GONE);
                } else if (MessageSendStatus.RCV == msg.getSendStatus()) {
                    ch.statusImage.setVisibility(View.GONE);
                }
                break;
            case 10:
                final TextMessageHolder otherrch = (TextMessageHolder) convertView.getTag();
                final String otherTipTextJID = msg.getSenderJId();
                loadAvatar(context, otherrch.avatarImage, otherTipTextJID);
                if (msg.getConversationType() == ConversationType.group_chat) {
                    if (groupShownCache.containsKey(otherTipTextJID)) {
                        otherrch.directorLayout.setVisibility(View.VISIBLE);
                    } else if (otherTipTextJID.equalsIgnoreCase(ChatUrls.getGroupOwnerJid(context, msg.getPartnerJId()))) {
                        groupShownCache.put(otherTipTextJID, otherTipTextJID);
                        otherrch.directorLayout.setVisibility(View.VISIBLE);
                    } else {
                        otherrch.directorLayout.setVisibility(View.INVISIBLE);
                    }
                    String nickName;
                    if (nicknameCache.containsKey(otherTipTextJID)) {
                        nickName = nicknameCache.get(otherTipTextJID);
                    } else {
                        nickName = ChatHelper.getGroupNickName(context, otherTipTextJID, msg.getPartnerJId());
                        nicknameCache.put(otherTipTextJID, nickName);
                    }
                    otherrch.senderName.setText(nickName);
                } else {
                    String otherNickName;
                    if (nicknameCache.containsKey(otherTipTextJID)) {
                        otherNickName = nicknameCache.get(otherTipTextJID);
                    } else {
                        otherNickName = UserRecord.getNickName(context, "", otherTipTextJID);
                        nicknameCache.put(otherTipTextJID, otherNickName);
                    }
                    if (!TextUtils.isEmpty(otherNickName) && !otherNickName.equalsIgnoreCase(otherTipTextJID)) {
                        otherrch.senderName.setText(otherNickName);
                    } else {
                        otherrch.senderName.setText(ChatHelper.getDisplayName(otherTipTextJID));
                    }
                }
                otherrch.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (msg.getConversationType() == ConversationType.group_chat) {
                            ChatNavigator.openUserInfo(context, otherTipTextJID, "2", "other");
                        } else {
                            ChatNavigator.openUserInfo(context, otherTipTextJID, "0", "other");
                        }
                    }
                });

                otherrch.avatarImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null && !otherTipTextJID.equalsIgnoreCase(ChatSession.getCurrentUserJid())) {
                            longClickListener.onAvatarLongClick(otherTipTextJID);
                        }
                        return true;
                    }
                });


                // The reminder cast and text come after the sender setup. As with own reminders,
                // the text gets no URL or phone spans.
                final CTChatRemindMessage otherTipTextContent = (CTChatRemindMessage) content;
                otherrch.messageText.setText(otherTipTextContent.getContent());
                otherrch.messageText.setLongClickable(true);
                break;
            case 11:
                final LocationHolder locationholder = (LocationHolder) convertView.getTag();
                final CTChatLocationMessage locationContent = (CTChatLocationMessage) content;
                Message lhm = new Message();
                lhm.what = 2;
                // The map thumbnail goes to the handler under the same code 2 as image thumbnails.
                lhm.obj = locationholder.mapImage;
                Bundle lbd = new Bundle();
                lbd.putString("url", locationContent.getThumburl());
                lhm.setData(lbd);
                handler.sendMessage(lhm);
                // The label prefers the place name and falls back to the address. When both are
                // empty, the label is removed from the layout, so no empty row is left below the
                // map.
                String locationText = locationContent.getPoiname();
                if (TextUtils.isEmpty(locationText)) {
                    locationText = locationContent.getAddress();
                }
                if (TextUtils.isEmpty(locationText)) {
                    locationholder.address.setVisibility(View.GONE);
                } else {
                    locationholder.address.setVisibility(View.VISIBLE);
                    locationholder.address.setText(locationText);
                }
                // Builds the map page URL from coordinates and percent-encoded text fields. For
                // example, lng 121.4, lat 31.2, an address "A B" and an empty country and place
                // name give LOCATION_URL followed by
                // "?lng=121.4&lat=31.2&address=A%20B&country=&poiname=". Empty fields still appear
                // as empty parameters.
                final StringBuffer sb = new StringBuffer();
                sb.append(ChatUrls.LOCATION_URL);
                sb.append("?lng=").append(locationContent.getLng());
                sb.append("&lat=").append(locationContent.getLat());
                sb.append("&address=");
                if (TextUtils.isEmpty(locationContent.getAddress())) {
                    sb.append("");
                } else {
                    sb.append(Uri.encode(locationContent.getAddress()));
                }
                sb.append("&country=");
                if (TextUtils.isEmpty(locationContent.getCountry())) {
                    sb.append("");
                } else {
                    sb.append(Uri.encode(locationContent.getCountry()));
                }
                sb.append("&poiname=");
                if (TextUtils.isEmpty(locationContent.getPoiname())) {
                    sb.append("");
                } else {
                    sb.append(Uri.encode(locationContent.getPoiname()));
                }
                // A tap opens the built URL through CtripH5Manager.openUrl with an empty title.
                // The StringBuffer is final, so the listener reads the URL built in this bind.
                locationholder.mapImage.setLongClickable(true);
                locationholder.mapImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CtripH5Manager.openUrl(ChatAdapter.this.context, sb.toString(), "");
                    }
                });

                String locationAvatarUrl = msg.getSenderJId();
                loadAvatar(context, locationholder.avatarImage, locationAvatarUrl);
                locationholder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatNavigator.openUserInfo(context, null, null, "self");
                    }
                });


                if (msg.getConversationType() == ConversationType.group_chat) {
                    if (groupShownCache.containsKey(ChatSession.getCurrentUserJid())) {
                        locationholder.directorLayout.setVisibility(View.VISIBLE);
                    } else if (ChatSession.getCurrentUserJid().equalsIgnoreCase(ChatUrls.getGroupOwnerJid(context, msg.getPartnerJId()))) {
                        groupShownCache.put(ChatSession.getCurrentUserJid(), ChatSession.getCurrentUserJid());
                        locationholder.directorLayout.setVisibility(View.VISIBLE);
                    } else {
                        locationholder.directorLayout.setVisibility(View.INVISIBLE);
                    }
                }
                // Own location rows use the four-state status logic. SENT makes the icon
                // INVISIBLE, as own image rows do.
                if (locationholder.statusImage != null) {
                    if (MessageSendStatus.SENDING == msg.getSendStatus()) {
                        locationholder.statusImage.setVisibility(View.VISIBLE);
                        locationholder.statusImage.setImageResource(R.drawable.chat_msg_state_sending);
                        locationholder.statusImage.startAnimation(sendingAnimation);
                    } else if (MessageSendStatus.ERROR == msg.getSendStatus()) {
                        locationholder.statusImage.setVisibility(View.VISIBLE);
                        locationholder.statusImage.setImageResource(R.drawable.chat_error);
                        locationholder.statusImage.clearAnimation();
                        locationholder.statusImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ChatAdapter.this.resendListener != null) {
                                    ChatAdapter.this.resendListener.onResend(position, msg);
                                }
                            }
                        });
                    } else if (MessageSendStatus.SENT == msg.getSendStatus()) {
                        locationholder.statusImage.clearAnimation();
                        locationholder.statusImage.setVisibility(View.INVISIBLE);
                    } else if (MessageSendStatus.RCV == msg.getSendStatus()) {
                        locationholder.statusImage.setVisibility(View.GONE);
                    }
                }
                break;
            case 12:
                final LocationHolder otherlocationholder = (LocationHolder) convertView.getTag();
                String locationOtherAvatarUrl = msg.getSenderJId();
                final CTChatLocationMessage otherlocationContent = (CTChatLocationMessage) content;
                Message olhm = new Message();
                olhm.what = 2;
                olhm.obj = otherlocationholder.mapImage;
                Bundle olbd = new Bundle();

                olbd.putString("url", otherlocationContent.getThumburl());
                olhm.setData(olbd);
                handler.sendMessage(olhm);

                // The received location row uses the same group-badge and two-way nickname lookup
                // as the other received rows.
                if (msg.getConversationType() == ConversationType.group_chat) {
                    if (groupShownCache.containsKey(locationOtherAvatarUrl)) {
                        otherlocationholder.directorLayout.setVisibility(View.VISIBLE);
                    } else if (locationOtherAvatarUrl.equalsIgnoreCase(ChatUrls.getGroupOwnerJid(context, msg.getPartnerJId()))) {
                        groupShownCache.put(locationOtherAvatarUrl, locationOtherAvatarUrl);
                        otherlocationholder.directorLayout.setVisibility(View.VISIBLE);
                    } else {
                        otherlocationholder.directorLayout.setVisibility(View.INVISIBLE);
                    }
                    String nickName;
                    if (nicknameCache.containsKey(locationOtherAvatarUrl)) {
                        nickName = nicknameCache.get(locationOtherAvatarUrl);
                    } else {
                        nickName = ChatHelper.getGroupNickName(context, locationOtherAvatarUrl, msg.getPartnerJId());

                        nicknameCache.put(locationOtherAvatarUrl, nickName);
                    }
                    otherlocationholder.senderName.setText(nickName);
                } else {
                    String otherLocationNickName;
                    if (nicknameCache.containsKey(locationOtherAvatarUrl)) {
                        otherLocationNickName = nicknameCache.get(locationOtherAvatarUrl);
                    } else {
                        otherLocationNickName = UserRecord.getNickName(context, "", locationOtherAvatarUrl);
                        nicknameCache.put(locationOtherAvatarUrl, otherLocationNickName);
                    }
                    if (!TextUtils.isEmpty(otherLocationNickName) && !otherLocationNickName.equalsIgnoreCase(locationOtherAvatarUrl)) {
                        otherlocationholder.senderName.setText(otherLocationNickName);
                    } else {
                        otherlocationholder.senderName.setText(ChatHelper.getDisplayName(locationOtherAvatarUrl));
                    }
                }

                String otherlocationText = otherlocationContent.getPoiname();
                if (TextUtils.isEmpty(otherlocationText)) {
                    otherlocationText = otherlocationContent.getAddress();
                }
                if (TextUtils.isEmpty(otherlocationText)) {
                    otherlocationholder.address.setVisibility(View.GONE);
                } else {
                    otherlocationholder.address.setVisibility(View.VISIBLE);
                    otherlocationholder.address.setText(otherlocationText);
                }
                // Same URL construction as the own-side location, using this message's
                // coordinates, address, country and place name.
                final StringBuffer osb = new StringBuffer();
                osb.append(ChatUrls.LOCATION_URL);
                osb.append("?lng=").append(otherlocationContent.getLng());
                osb.append("&lat=").append(otherlocationContent.getLat());
                osb.append("&address=");
                if (TextUtils.isEmpty(otherlocationContent.getAddress())) {
                    osb.append("");
                } else {
                    osb.append(Uri.encode(otherlocationContent.getAddress()));
                }
                osb.append("&country=");
                if (TextUtils.isEmpty(otherlocationContent.getCountry())) {
                    osb.append("");
                } else {
                    osb.append(Uri.encode(otherlocationContent.getCountry()));
                }
                osb.append("&poiname=");
                if (TextUtils.isEmpty(otherlocationContent.getPoiname())) {
                    osb.append("");
                } else {
                    osb.append(Uri.encode(otherlocationContent.getPoiname()));
                }
                otherlocationholder.mapImage.setLongClickable(true);
                otherlocationholder.mapImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CtripH5Manager.openUrl(ChatAdapter.this.context, osb.toString(), "");
                    }
                });

                loadAvatar(context, otherlocationholder.avatarImage, locationOtherAvatarUrl);
                otherlocationholder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (msg.getConversationType() == ConversationType.group_chat) {
                            ChatNavigator.openUserInfo(context, locationOtherAvatarUrl, "2", "other");
                        } else {
                            ChatNavigator.openUserInfo(context, locationOtherAvatarUrl, "0", "other");
                        }
                    }
                });

                otherlocationholder.avatarImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null && !locationOtherAvatarUrl.equalsIgnoreCase(ChatSession.getCurrentUserJid())) {
                            longClickListener.onAvatarLongClick(locationOtherAvatarUrl);
                        }
                        return true;
                    }
                });
                break;
            case 13:
                final TextMessageHolder selfXMLMessageHolder = (TextMessageHolder) convertView.getTag();
                final CTChatCustomMessage selfCustomMessage = (CTChatCustomMessage) content;
                // Declared inside case 13 but, by switch scope rules, also visible in case 14.
                // Case 14 assigns it before reading, because this initialisation does not run when
                // the switch jumps straight to 14.
                String cumstomMsgTitle = null;
                try {
                    // The custom payload is parsed as JSON and only its "title" shows. optString
                    // gives an empty string when the key is missing. Any parse failure, including
                    // a null payload, shows the fixed fallback text.
                    JSONObject customMessageObject = new JSONObject(selfCustomMessage.getContent());
                    cumstomMsgTitle = customMessageObject.optString("title");
                } catch (Exception e) {
                    cumstomMsgTitle = "消息内容不能够显示";
                }
                selfXMLMessageHolder.messageText.setText(cumstomMsgTitle);
                String xmlSelfAvatarJid = msg.getSenderJId();
                loadAvatar(context, selfXMLMessageHolder.avatarImage, xmlSelfAvatarJid);
                if (msg.getConversationType() == ConversationType.group_chat) {
                    if (groupShownCache.containsKey(ChatSession.getCurrentUserJid())) {
                        selfXMLMessageHolder.directorLayout.setVisibility(View.VISIBLE);
                    } else if (ChatSession.getCurrentUserJid().equalsIgnoreCase(ChatUrls.getGroupOwnerJid(context, msg.getPartnerJId()))) {
                        groupShownCache.put(ChatSession.getCurrentUserJid(), ChatSession.getCurrentUserJid());
                        selfXMLMessageHolder.directorLayout.setVisibility(View.VISIBLE);
                    } else {
                        selfXMLMessageHolder.directorLayout.setVisibility(View.INVISIBLE);
                    }
                }
                selfXMLMessageHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatNavigator.openUserInfo(context, null, null, "self");
                    }
                });

                // Own custom messages follow the same four send states as own text, with SENT
                // removing the icon from the layout.
                if (MessageSendStatus.SENDING == msg.getSendStatus()) {
                    selfXMLMessageHolder.statusImage.setVisibility(View.VISIBLE);
                    selfXMLMessageHolder.statusImage.setImageResource(R.drawable.chat_msg_state_sending);
                    selfXMLMessageHolder.statusImage.startAnimation(sendingAnimation);
                } else if (MessageSendStatus.ERROR == msg.getSendStatus()) {
                    selfXMLMessageHolder.statusImage.setVisibility(View.VISIBLE);
                    selfXMLMessageHolder.statusImage.setImageResource(R.drawable.chat_error);
                    selfXMLMessageHolder.statusImage.clearAnimation();
                    selfXMLMessageHolder.statusImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ChatAdapter.this.resendListener != null) {
                                ChatAdapter.this.resendListener.onResend(position, msg);
                            }
                        }
                    });
                } else if (MessageSendStatus.SENT == msg.getSendStatus()) {
                    selfXMLMessageHolder.statusImage.clearAnimation();
                    selfXMLMessageHolder.statusImage.setVisibility(View.GONE);
                } else if (MessageSendStatus.RCV == msg.getSendStatus()) {
                    selfXMLMessageHolder.statusImage.setVisibility(View.GONE);
                }
                // The title, or the fallback text, is spanned with white URL links like own text.
                linkifyUrls(selfXMLMessageHolder.messageText, cumstomMsgTitle);
                break;
            case 14:
                final TextMessageHolder otherXMLHolder = (TextMessageHolder) convertView.getTag();
                final String otherXMLTextJID = msg.getSenderJId();
                loadAvatar(context, otherXMLHolder.avatarImage, otherXMLTextJID);
                if (msg.getConversationType() == ConversationType.group_chat) {
                    if (groupShownCache.containsKey(otherXMLTextJID)) {
                        otherXMLHolder.directorLayout.setVisibility(View.VISIBLE);
                    } else if (otherXMLTextJID.equalsIgnoreCase(ChatUrls.getGroupOwnerJid(context, msg.getPartnerJId()))) {
                        groupShownCache.put(otherXMLTextJID, otherXMLTextJID);
                        otherXMLHolder.directorLayout.setVisibility(View.VISIBLE);
                    } else {
                        otherXMLHolder.directorLayout.setVisibility(View.INVISIBLE);
                    }
                    if (nicknameCache.containsKey(otherXMLTextJID)) {
                        otherXMLHolder.senderName.setText(nicknameCache.get(otherXMLTextJID));
                    } else {
                        String nickName = ChatHelper.getGroupNickName(context, otherXMLTextJID, msg.getPartnerJId());
                        nicknameCache.put(otherXMLTextJID, nickName);
                        otherXMLHolder.senderName.setText(nickName);
                    }
                    // In this case the avatar tap target is fixed at bind time in each branch: "2"
                    // for group chats and "0" for one-to-one chats.
                    otherXMLHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatNavigator.openUserInfo(context, otherXMLTextJID, "2", "other");
                        }
                    });
                } else {
                    String otherXMLNickName;
                    if (nicknameCache.containsKey(otherXMLTextJID)) {
                        otherXMLNickName = nicknameCache.get(otherXMLTextJID);
                    } else {
                        otherXMLNickName = UserRecord.getNickName(context, "", otherXMLTextJID);
                        nicknameCache.put(otherXMLTextJID, otherXMLNickName);
                    }
                    if (!TextUtils.isEmpty(otherXMLNickName) && !otherXMLNickName.equalsIgnoreCase(otherXMLTextJID)) {
                        otherXMLHolder.senderName.setText(otherXMLNickName);
                    } else {
                        otherXMLHolder.senderName.setText(ChatHelper.getDisplayName(otherXMLTextJID));
                    }
                    otherXMLHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatNavigator.openUserInfo(context, otherXMLTextJID, "0", "other");
                        }
                    });
                }
                otherXMLHolder.avatarImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null && !otherXMLTextJID.equalsIgnoreCase(ChatSession.getCurrentUserJid())) {
                            longClickListener.onAvatarLongClick(otherXMLTextJID);
                        }
                        return true;
                    }
                });
                CTChatCustomMessage otherCustomMessage = (CTChatCustomMessage) content;


                // Parses the payload the same way as case 13 but uses a different fallback text on
                // failure.
                try {
                    JSONObject customMessageObject = new JSONObject(otherCustomMessage.getContent());
                    cumstomMsgTitle = customMessageObject.optString("title");
                } catch (Exception e) {
                    cumstomMsgTitle = "不支持的消息类型";
                }
                otherXMLHolder.messageText.setText(cumstomMsgTitle);
                // Received custom titles get blue URL spans, and phone spans when no URL is
                // present.
                linkifyText(otherXMLHolder.messageText, cumstomMsgTitle);
                break;
            case 16:
                VoiceHolder vh = (VoiceHolder) convertView.getTag();
                String voiceJid = msg.getSenderJId();
                final CTChatAudioMessage voiceContent = (CTChatAudioMessage) content;
                // A missing audio content gives a duration of 0, so the bubble gets the minimum
                // width and the label reads 0 followed by a double quote.
                final int duration = voiceContent != null ? voiceContent.getDuration() : 0;

                // Both branches choose the static background for rows that are not playing. This
                // resets a recycled view that last showed the playing animation for another
                // position.
                if (!isPlaying) {
                    vh.animView.setBackgroundResource(R.drawable.chat_v_anim_other);
                } else if (isPlaying && position != playingPosition) {
                    vh.animView.setBackgroundResource(R.drawable.chat_v_anim_other);
                }

                // When the playing row scrolls back into view, its view is new or recycled. The
                // play animation is set and started again, so the row keeps animating.
                if (isPlaying && position == playingPosition) {
                    vh.animView.setBackgroundResource(R.drawable.chat_play_other);
                    ((AnimationDrawable) vh.animView.getBackground()).start();
                }
                vh.durationText.setText(duration + "\"");
                // Width grows linearly with duration: the minimum plus one ninetieth of the
                // maximum per second. With the 1080-pixel example, 30 seconds gives 162 + 756 / 90
                // * 30 = 162 + 252 = 414 pixels, and 90 seconds gives 162 + 756 = 918.
                ViewGroup.LayoutParams lp = vh.lengthLayout
                        .getLayoutParams();
                lp.width = (int) (minBubbleWidth
                        + (maxBubbleWidth / 90f * duration));
                vh.lengthLayout.setLayoutParams(lp);

                vh.lengthLayout.setLongClickable(true);

                // Restores the download state for this position, so a row scrolled away
                // mid-download still shows the spinner or the failure icon when it returns.
                // Without an entry, the icon is hidden.
                if (voiceStatusMap.containsKey(position + "")) {
                    String voiceStatus = voiceStatusMap.get(position + "");
                    if ("1".equals(voiceStatus)) {
                        vh.statusImage.clearAnimation();
                        vh.statusImage.setVisibility(View.VISIBLE);
                        vh.statusImage.setImageResource(R.drawable.chat_msg_state_sending);
                        vh.statusImage.startAnimation(sendingAnimation);
                    } else if ("2".equals(voiceStatus)) {
                        vh.statusImage.clearAnimation();
                        vh.statusImage.setVisibility(View.VISIBLE);
                        vh.statusImage.setImageResource(R.drawable.chat_error);
                    }
                } else {
                    vh.statusImage.clearAnimation();
                    vh.statusImage.setVisibility(View.GONE);
                }
                final VoiceHolder holder_other_voice = vh;
                // A tap plays the local file if it exists. Otherwise, if a remote URL exists, the
                // tap downloads it first. With neither, the tap does nothing.
                vh.lengthLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (!TextUtils.isEmpty(voiceContent.getPath()) && CtripFileDownload.isExistFile(voiceContent.getPath())) {
                            String path = voiceContent.getPath();
                            // Registers this message with AudioPlayerManager before playVoice
                            // starts playback. The second argument to playVoice, 1, selects the
                            // other-side backgrounds.
                            AudioPlayerManager.getInstance(context.getApplicationContext()).setPlayingMessage(msg);
                            playVoice(1, holder_other_voice.animView, path, position);

                            // Marks the voice as played only when it was unplayed and the proxy
                            // confirms the mark. The && short-circuits, so markMessageAsPlay is
                            // never called for messages already played. The flag and the in-memory
                            // status change only on success.
                            if (msg.getPlayStatus() == MessagePlayStatus.UNPLAY
                                    && CTChatClientProxy.getInstance("ct_chat").markMessageAsPlay(msg)) {
                                //打标记
                                holder_other_voice.unplayFlag.setVisibility(View.GONE);
                                msg.setPlayStatus(MessagePlayStatus.PLAY);
                            }
                        } else if (!TextUtils.isEmpty(voiceContent.getUrl())) {
                            holder_other_voice.statusImage.setVisibility(View.VISIBLE);
                            holder_other_voice.statusImage.setImageResource(R.drawable.chat_msg_state_sending);
                            holder_other_voice.statusImage.startAnimation(sendingAnimation);
                            // The "1" entry is written before the download starts, so a rebind
                            // during the download keeps showing the spinner.
                            voiceStatusMap.put("" + position, "1");
                            CtripFileDownload.downloadFile(voiceContent.getUrl(), new CTChatResultCallBack<CtripFileDownload.DownResultInfo>() {
                                @Override
                                public void onResult(ErrorCode status, CtripFileDownload.DownResultInfo result, Exception e) {
                                    String path = "";
                                    // On success the local path is stored in the content and the
                                    // message is written back through the proxy, so later taps
                                    // play from disk. On any other status the path stays empty.
                                    if (status == ErrorCode.SUCCESS) {
                                        voiceContent.setPath(result.localFilePath);
                                        msg.setContent(voiceContent);
                                        CTChatClientProxy.getInstance("ct_chat").updateCTChatMessage(msg);
                                        path = result.localFilePath;
                                    }
                                    final String finalPath = path;
                                    // View changes are posted to UiHandler and not made inside the
                                    // download callback. They use the holder captured at tap time.
                                    UiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            holder_other_voice.statusImage.clearAnimation();
                                            // An empty path means failure: the spinner stops, the
                                            // error icon stays, and the position is recorded as
                                            // "2". Success clears the entry, hides the icon, plays
                                            // the file and marks it played as for a local file.
                                            if (TextUtils.isEmpty(finalPath)) {
                                                holder_other_voice.statusImage.setImageResource(R.drawable.chat_error);
                                                voiceStatusMap.put("" + position, "2");
                                            } else {
                                                holder_other_voice.statusImage.clearAnimation();
                                                holder_other_voice.statusImage.setVisibility(View.GONE);
                                                voiceStatusMap.remove("" + position);
                                                AudioPlayerManager.getInstance(context.getApplicationContext()).setPlayingMessage(msg);
                                                playVoice(1, holder_other_voice.animView, finalPath, position);

                                                if (msg.getPlayStatus() == MessagePlayStatus.UNPLAY
                                                        && CTChatClientProxy.getInstance("ct_chat").markMessageAsPlay(msg)) {
                                                    //打标记
                                                    holder_other_voice.unplayFlag.setVisibility(View.GONE);
                                                    msg.setPlayStatus(MessagePlayStatus.PLAY);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });

                // Received voice rows use the same group-badge and nickname rules as the other
                // received rows.
                String voiceName;
                if (msg.getConversationType() == ConversationType.group_chat) {
                    if (groupShownCache.containsKey(voiceJid)) {
                        vh.directorLayout.setVisibility(View.VISIBLE);
                    } else if (voiceJid.equalsIgnoreCase(ChatUrls.getGroupOwnerJid(context, msg.getPartnerJId()))) {
                        groupShownCache.put(voiceJid, voiceJid);
                        vh.directorLayout.setVisibility(View.VISIBLE);
                    } else {
                        vh.directorLayout.setVisibility(View.INVISIBLE);
                    }
                    if (nicknameCache.containsKey(voiceJid)) {
                        voiceName = nicknameCache.get(voiceJid);
                    } else {
                        voiceName = ChatHelper.getGroupNickName(context, voiceJid, msg.getPartnerJId());

                        nicknameCache.put(voiceJid, voiceName);
                    }
                    vh.senderName.setText(voiceName);
                } else {
                    if (nicknameCache.containsKey(voiceJid)) {
                        voiceName = nicknameCache.get(voiceJid);
                    } else {
                        voiceName = UserRecord.getNickName(context, "", voiceJid);
                        nicknameCache.put(voiceJid, voiceName);
                    }
                    if (!TextUtils.isEmpty(voiceName) && !voiceName.equalsIgnoreCase(voiceJid)) {
                        vh.senderName.setText(voiceName);
                    } else {
                        vh.senderName.setText(ChatHelper.getDisplayName(voiceJid));
                    }
                }
                vh.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (msg.getConversationType() == ConversationType.group_chat) {
                            ChatNavigator.openUserInfo(context, voiceJid, "2", "other");
                        } else {
                            ChatNavigator.openUserInfo(context, voiceJid, "0", "other");
                        }
                    }
                });

                vh.avatarImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null && !voiceJid.equalsIgnoreCase(ChatSession.getCurrentUserJid())) {
                            longClickListener.onAvatarLongClick(voiceJid);
                        }
                        return true;
                    }
                });

                loadAvatar(context, vh.avatarImage, voiceJid);

                // The unplayed dot follows the message's play status on every bind, so a recycled
                // view never keeps another row's dot.
                if (msg.getPlayStatus() == MessagePlayStatus.UNPLAY) {
                    vh.unplayFlag.setVisibility(View.VISIBLE);
                } else {
                    vh.unplayFlag.setVisibility(View.GONE);
                }

                break;

            case 17:
                final VoiceHolder selfVoiceholder = (VoiceHolder) convertView.getTag();
                String selfVoiceJid = msg.getSenderJId();
                final CTChatAudioMessage v_content = (CTChatAudioMessage) content;
                // Own voice rows read the same position-keyed download state as received ones. The
                // send-status block further down runs after this one and can replace what is set
                // here.
                if (voiceStatusMap.containsKey(position + "")) {
                    String voiceStatus = voiceStatusMap.get(position + "");
                    if ("1".equals(voiceStatus)) {
                        selfVoiceholder.statusImage.clearAnimation();
                        selfVoiceholder.statusImage.setVisibility(View.VISIBLE);
                        selfVoiceholder.statusImage.setImageResource(R.drawable.chat_msg_state_sending);
                        selfVoiceholder.statusImage.startAnimation(sendingAnimation);
                    } else if ("2".equals(voiceStatus)) {
                        selfVoiceholder.statusImage.clearAnimation();
                        selfVoiceholder.statusImage.setVisibility(View.VISIBLE);
                        selfVoiceholder.statusImage.setImageResource(R.drawable.chat_error);
                    }
                } else {
                    selfVoiceholder.statusImage.clearAnimation();
                    selfVoiceholder.statusImage.setVisibility(View.GONE);
                }
                final int selfDuration = v_content != null ? v_content.getDuration() : 0;
                // Without audio content no tap listener is set, so the bubble cannot start
                // playback or a download.
                if (v_content != null) {
                    selfVoiceholder.lengthLayout.setLongClickable(true);
                    selfVoiceholder.lengthLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (!TextUtils.isEmpty(v_content.getPath()) && CtripFileDownload.isExistFile(v_content.getPath())) {
                                String path = v_content.getPath();
                                AudioPlayerManager.getInstance(context.getApplicationContext()).setPlayingMessage(msg);
                                // Type 0 selects the own-side play and stop backgrounds. Unlike
                                // received voice, own voice is never marked as played.
                                playVoice(0, selfVoiceholder.animView, path, position);
                            } else if (!TextUtils.isEmpty(v_content.getUrl())) {
                                selfVoiceholder.statusImage.setVisibility(View.VISIBLE);
                                selfVoiceholder.statusImage.setImageResource(R.drawable.chat_msg_state_sending);
                                selfVoiceholder.statusImage.startAnimation(sendingAnimation);
                                voiceStatusMap.put("" + position, "1");
                                // The download flow matches the received side: "1" during the
                                // download, the path saved and the message updated on success,
                                // then "2" or playback on the UiHandler.
                                CtripFileDownload.downloadFile(v_content.getUrl(), new CTChatResultCallBack<CtripFileDownload.DownResultInfo>() {
                                    @Override
                                    public void onResult(ErrorCode status, CtripFileDownload.DownResultInfo result, Exception e) {
                                        String path = "";
                                        if (status == ErrorCode.SUCCESS) {
                                            path = result.localFilePath;
                                            v_content.setPath(path);
                                            msg.setContent(v_content);
                                            CTChatClientProxy.getInstance("ct_chat").updateCTChatMessage(msg);
                                        }
                                        final String finalPath = path;
                                        UiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                selfVoiceholder.statusImage.clearAnimation();
                                                if (TextUtils.isEmpty(finalPath)) {
                                                    selfVoiceholder.statusImage.setImageResource(R.drawable.chat_error);
                                                    voiceStatusMap.put("" + position, "2");
                                                } else {
                                                    voiceStatusMap.remove("" + position);
                                                    selfVoiceholder.statusImage.clearAnimation();
                                                    selfVoiceholder.statusImage.setVisibility(View.GONE);
                                                    AudioPlayerManager.getInstance(context.getApplicationContext()).setPlayingMessage(msg);
                                                    playVoice(0, selfVoiceholder.animView, finalPath, position);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }
                // Same background choice as received voice, using the own-side drawables.
                if (!isPlaying) {
                    selfVoiceholder.animView.setBackgroundResource(R.drawable.chat_v_anim_self);
                } else if (isPlaying && position != playingPosition) {
                    selfVoiceholder.animView.setBackgroundResource(R.drawable.chat_v_anim_self);
                }
                if (isPlaying && position == playingPosition) {
                    selfVoiceholder.animView.setBackgroundResource(R.drawable.chat_play_self);
                    ((AnimationDrawable) selfVoiceholder.animView.getBackground()).start();
                }
                selfVoiceholder.durationText.setText(selfDuration + "\"");
                ViewGroup.LayoutParams selflp = selfVoiceholder.lengthLayout
                        .getLayoutParams();
                selflp.width = (int) (minBubbleWidth
                        + (maxBubbleWidth / 90f * selfDuration));
                selfVoiceholder.lengthLayout.setLayoutParams(selflp);

                loadAvatar(context, selfVoiceholder.avatarImage, selfVoiceJid);
                selfVoiceholder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatNavigator.openUserInfo(context, null, null, "self");
                    }
                });

                if (msg.getConversationType() == ConversationType.group_chat) {
                    if (groupShownCache.containsKey(ChatSession.getCurrentUserJid())) {
                        selfVoiceholder.directorLayout.setVisibility(View.VISIBLE);
                    } else if (ChatSession.getCurrentUserJid().equalsIgnoreCase(ChatUrls.getGroupOwnerJid(context, msg.getPartnerJId()))) {
                        groupShownCache.put(ChatSession.getCurrentUserJid(), ChatSession.getCurrentUserJid());
                        selfVoiceholder.directorLayout.setVisibility(View.VISIBLE);
                    } else {
                        selfVoiceholder.directorLayout.setVisibility(View.INVISIBLE);
                    }
                }
                // Runs after the download-state block. Any of the four send states replaces the
                // icon set there, so SENT or RCV hides a download spinner or error shown above.
                if (MessageSendStatus.SENDING == msg.getSendStatus()) {
                    selfVoiceholder.statusImage.setVisibility(View.VISIBLE);
                    selfVoiceholder.statusImage.setImageResource(R.drawable.chat_msg_state_sending);
                    selfVoiceholder.statusImage.startAnimation(sendingAnimation);
                } else if (MessageSendStatus.ERROR == msg.getSendStatus()) {
                    selfVoiceholder.statusImage.setVisibility(View.VISIBLE);
                    selfVoiceholder.statusImage.setImageResource(R.drawable.chat_error);
                    selfVoiceholder.statusImage.clearAnimation();
                    selfVoiceholder.statusImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ChatAdapter.this.resendListener != null) {
                                ChatAdapter.this.resendListener.onResend(position, msg);
                            }
                        }
                    });
                } else if (MessageSendStatus.SENT == msg.getSendStatus()) {
                    selfVoiceholder.statusImage.clearAnimation();
                    selfVoiceholder.statusImage.setVisibility(View.GONE);
                } else if (MessageSendStatus.RCV == msg.getSendStatus()) {
                    selfVoiceholder.statusImage.setVisibility(View.GONE);
                }
                break;
        }

        return convertView;
    }

    /**
     * Replaces any earlier listener; passing null turns resend taps into no-ops.
     */
    public void setResendListener(OnResendListener listener) {
        this.resendListener = listener;
    }

    /**
     * Replaces any earlier listener; passing null leaves avatar long presses consumed but
     * unreported.
     */
    public void setLongClickListener(OnAvatarLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Finds URLs first and phone numbers only when no URL was found. For example, "call 12345 now"
     * links "12345", but a text with both a URL and a number links only the URL.
     */
    private void linkifyText(TextView tv, String text) {
        SpannableString ss = new SpannableString(text);

        // Matches any run of five or more digits, greedily. "1234" is not linked, and "123456" is
        // linked as one number.
        Pattern phonePattern = Pattern.compile("\\d{5}(\\d)*");
        Pattern urlPattern = Pattern.compile("([H|h][T|t][T|t][P|p][S|s]?|[W|w]{3}\\.)[!-~]*");
        Matcher phoneMatcher = phonePattern.matcher(text);
        Matcher urlMatcher = urlPattern.matcher(text);

        boolean hasUrlFinded = false;
        int start = 0;
        // find(start) resets the matcher and searches from start. Moving start to one past the
        // match end skips the character after each link before the next search. The loop ends when
        // no match remains or start passes the end of the text.
        while (start < text.length() && urlMatcher.find(start)) {
            String urlGroup = text.substring(urlMatcher.start(), urlMatcher.end());
            // The span keeps the link with a "url:" prefix; UrlSpan removes it on click.
            ss.setSpan(new UrlSpan("url:" + urlGroup, Color.parseColor("#099fde")), urlMatcher.start(), urlMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = urlMatcher.end() + 1;//为了在一段话中找到下一个url
            hasUrlFinded = true;
        }
        if (hasUrlFinded == false) {
            start = 0;
            while (start < text.length() && phoneMatcher.find(start)) {
                String phoneGroup = text.substring(phoneMatcher.start(), phoneMatcher.end());
                ss.setSpan(new PhoneSpan("tel:" + phoneGroup, Color.parseColor("#099fde")), phoneMatcher.start(), phoneMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = phoneMatcher.end() + 1;//为了在一段话中找到重复的号码
            }
        }
        // The spanned text replaces anything set earlier. The movement method is needed so taps on
        // the text reach the ClickableSpans.
        tv.setText(ss);
        tv.setMovementMethod(LinkMovementFactory.getInstance());
    }

    /**
     * Same URL search as linkifyText, but spans are white and phone numbers are never linked. It
     * is used for own bubbles.
     */
    private void linkifyUrls(TextView tv, String text) {
        SpannableString ss = new SpannableString(text);

        Pattern urlPattern = Pattern.compile("([H|h][T|t][T|t][P|p][S|s]?|[W|w]{3}\\.)[!-~]*");
        Matcher urlMatcher = urlPattern.matcher(text);

        int start = 0;
        while (start < text.length() && urlMatcher.find(start)) {
            String urlGroup = text.substring(urlMatcher.start(), urlMatcher.end());
            ss.setSpan(new UrlSpan("url:" + urlGroup, Color.WHITE), urlMatcher.start(), urlMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = urlMatcher.end() + 1;//为了找到同一行的下一个url
        }
        tv.setText(ss);
        tv.setMovementMethod(LinkMovementFactory.getInstance());
    }

    /**
     * Shows a call/cancel dialog whose body is the number. Tapping the positive button reaches
     * IMCallFragment, which then dials.
     */
    private void showCallDialog(CtripBaseActivityV2 fragmentActivity, String confNo) {
        CtripDialogExchangeModel.CtripDialogExchangeModelBuilder builder = new CtripDialogExchangeModel.CtripDialogExchangeModelBuilder(CtripDialogType.EXCUTE, "voip common dialog");
        builder.setPostiveText(fragmentActivity.getString(R.string.chat_call)).setDialogContext(confNo).setNegativeText(fragmentActivity.getString(R.string.chat_cancel));
        builder.setBussinessCancleable(true).setBackable(false).setSpaceable(false);
        // The headless fragment is added with the tag "work" before the dialog is shown, so it is
        // attached when passed as the dialog's event handler. commitAllowingStateLoss avoids the
        // exception a plain commit throws after the activity state is saved.
        IMCallFragment fr = new IMCallFragment();
        fr.setCallNumber(confNo);
        fragmentActivity.getSupportFragmentManager().beginTransaction().add(fr, "work").commitAllowingStateLoss();
        CtripDialogManager.showDialogFragment(fragmentActivity.getSupportFragmentManager(), builder.creat(), fr, fragmentActivity);
    }

    /**
     * Finds an avatar URL in three steps: the memo map, then the local UserRecord, then an
     * asynchronous server request. A hit in either of the first two ends the lookup.
     */
    private void loadAvatar(Context context, ImageView iconView, String senderId) {
        // Tags the view with the sender under the chat_image_avatar key. The server callback
        // compares this tag to see whether the view still belongs to this sender after recycling.
        iconView.setTag(R.id.chat_image_avatar, senderId);
        if (avatarCache.containsKey(senderId)) {
            // A memo hit posts the cached URL and sends no request.
            loadImage(iconView, avatarCache.get(senderId));
        } else {
            if (UserRecord.isUserExist(context, "", senderId)) {
                // A local record with a non-empty avatar is posted, remembered in avatarCache, and
                // the method returns before any network work.
                String url = UserRecord.getUserInfo(context, "", senderId).getAvatar();
                if (!TextUtils.isEmpty(url)) {
                    loadImage(iconView, url);
                    avatarCache.put(senderId, url);
                    return;
                } else {
                    // The handler still gets a message for this view, with a null URL. This
                    // happens when the local record has no avatar and also when there is no
                    // record.
                    loadImage(iconView, (String) null);
                }
            } else {
                loadImage(iconView, (String) null);
            }

            //本地没有头像时从服务端获取
            if (httpClient == null) {
                // The shared client is created on first use. Every later lookup, from any adapter
                // instance, reuses it.
                httpClient = CtripHTTPClient.getNewClient();
            }
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("uid", senderId);
            // The request body comes from ChatHelper.buildRequest with a single "uid" entry
            // holding the sender JID.
            JSONObject requestObj = ChatHelper.buildRequest(result);
            String serviceUrl = CtripConfig.USER_INFO_URL_PREFIX + "GetUserInfoByUid.json";
            httpClient.asyncPost(serviceUrl, requestObj.toString(), new CtripHTTPCallback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // A network failure is only logged with the sender id; the avatar stays as
                    // posted above.
                    ChatLogger.logTrace("o_chat_userinfofailure", "type:normal|userid:" + senderId);
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        ChatLogger.logTrace("o_chat_userinfosuccess", "type:normal|userid:" + senderId);
                        // The body is read fully and decoded as UTF-8 before UserInfoResponse
                        // parses it.
                        byte[] byteArrays = response.body().bytes();
                        String jsonStr = new String(byteArrays, "utf-8");
                        UserInfoResponse userInfoResponse = UserInfoResponse.parse(jsonStr);
                        if (userInfoResponse != null && userInfoResponse.isSuccess()) {
                            UserInfoResponse.UserInfoList infos = userInfoResponse.getUserInfoList();
                            if (infos != null && infos.isNotEmpty()) {
                                // Only the first entry of the returned list is used.
                                String serverUrl = infos.get(0).getAvatar();
                                // Skips the update when the view's tag has changed. For example,
                                // if the view was requested for sender A but rebound to sender B
                                // before the response, the tag reads B, so A's avatar is not drawn
                                // over B.
                                if (!TextUtils.isEmpty(serverUrl) && senderId.equals(iconView.getTag(R.id.chat_image_avatar))) {
                                    loadImage(iconView, serverUrl);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Posts code 0 to the handler with the view as obj and the URL, possibly null, under "url";
     * all loading is left to the handler.
     */
    private void loadImage(ImageView iconView, String url) {
        Message hm = new Message();
        hm.what = 0;
        hm.obj = iconView;
        Bundle bd = new Bundle();
        bd.putString("url", url);
        hm.setData(bd);
        handler.sendMessage(hm);
    }

    /**
     * Checks system content first, since it has no direction. Then the sender is compared with the
     * current user. Own messages map to types 3, 5, 7, 9, 13, 11 and 17, and received messages to
     * 4, 6, 8, 10, 14, 12 and 16, one per content class.
     */
    private int getMessageViewType(CTChatMessage msg) {
        try {
            CTChatMessageContent content = msg.getContent();
            MessageDirection direction = msg.getMessageDirection();
            if (content instanceof CTChatSysMessage) {
                // Only the default time notice uses type 0; every other system message uses type
                // 2, so type 1 is never returned here.
                if (((CTChatSysMessage) content).getType() == SysMessageType.SYS_TIME_DEFAULT) {
                    return 0;
                } else {
                    return 2;
                }
            }
            if (content instanceof CTChatCustomSysMessage) {
                return 15;
            }
            MessageDirection newDirection;
            // The current-user test overrides the stored direction. A message whose sender JID
            // equals the current user's, ignoring case, is drawn on the own side even when its
            // direction field says otherwise. An empty sender JID leaves the stored direction in
            // charge.
            if (!TextUtils.isEmpty(msg.getSenderJId()) && ChatSession.getCurrentUserJid().equalsIgnoreCase(msg.getSenderJId())) {
                newDirection = MessageDirection.SEND;
            } else {
                newDirection = direction;
            }
            if (newDirection == MessageDirection.SEND) {
                if (content instanceof CTChatTextMessage) {
                    return 3;
                } else if (content instanceof CTChatImageMessage) {
                    return 5;
                } else if (content instanceof CTChatCardMessage) {
                    return 7;
                } else if (content instanceof CTChatRemindMessage) {
                    return 9;
                } else if (content instanceof CTChatCustomMessage) {
                    return 13;
                } else if (content instanceof CTChatLocationMessage) {
                    return 11;
                } else if (content instanceof CTChatAudioMessage) {
                    return 17;
                }
            } else {
                if (content instanceof CTChatTextMessage) {
                    return 4;
                } else if (content instanceof CTChatImageMessage) {
                    return 6;
                } else if (content instanceof CTChatCardMessage) {
                    return 8;
                } else if (content instanceof CTChatRemindMessage) {
                    return 10;
                } else if (content instanceof CTChatCustomMessage) {
                    return 14;
                } else if (content instanceof CTChatLocationMessage) {
                    return 12;
                } else if (content instanceof CTChatAudioMessage) {
                    return 16;
                }
            }
        } catch (Exception e) {
        }

        // Reached for content classes not listed above and after any exception. Type 0 then shows
        // the row as centred system text.
        return 0;
    }

    /**
     * Packs the tapped message and a message list for its conversation into a bundle and posts
     * them to the handler under code 18. The list query arguments are passed exactly as written.
     */
    private void showMessageDetail(View view, CTChatMessage current) {
        try {
            Message hm = new Message();
            hm.obj = view;
            Bundle bd = new Bundle();
            bd.putParcelable("current_message", current);
            // The raw ArrayList cast is needed because the bundle method takes an ArrayList. If
            // the query throws or returns another List type, the catch below discards the error
            // and the tap does nothing.
            bd.putParcelableArrayList("message_list", (ArrayList) CTChatClient.getInstance("ct_chat")
                    .getMessagesByBType(current.getConversationType(), current.getPartnerJId(), 0, "0", 1, 0));
            hm.setData(bd);
            hm.what = 18;
            handler.sendMessage(hm);
        } catch (Exception e) {
        }
    }

    /**
     * Implemented by the screen that owns the list; it receives the row index and message whose
     * error icon was tapped.
     */
    public interface OnResendListener {
        public void onResend(int position, CTChatMessage msg);
    }

    /**
     * Receives the JID of another user whose avatar was long-pressed; it is never called for the
     * current user's own avatar.
     */
    public interface OnAvatarLongClickListener {
        public void onAvatarLongClick(String uid);
    }

    /**
     * Headless fragment that receives the call dialog's button events. It is a public static
     * nested class because the fragment framework recreates fragments by reflection with a
     * no-argument constructor.
     */
    public static class IMCallFragment extends Fragment implements CtripHandleDialogFragmentEvent {
        private String callNumber;

        public void setCallNumber(String confNo) {
            callNumber = confNo;
        }

        @Override
        public void onPositiveBtnClick(String tag) {
            // In the test environment ACTION_DIAL only opens the dialer with the number filled in.
            // Elsewhere ACTION_CALL places the call directly, which needs the CALL_PHONE
            // permission.
            Uri uri = Uri.parse("tel:" + callNumber);
            Intent intent;
            if (CtripConfig.isTestEnv()) {
                intent = new Intent(Intent.ACTION_DIAL, uri);
            } else {
                intent = new Intent(Intent.ACTION_CALL, uri);
            }
            // Started from the application's current activity with FLAG_ACTIVITY_NEW_TASK, not
            // from this fragment's own activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CtripBaseApplication.getInstance().getCurrentActivity().startActivity(intent);
        }

        @Override
        public void onNegtiveBtnClick(String tag) {

        }

    }

    /**
     * Starts playback for one voice row. Type 0 means an own row and type 1 a received row, which
     * selects the play and stop drawables. It resets the previously playing row's view, records
     * the new row in the shared fields, and starts playback through the proxy. The callback keeps
     * the fields and background in step with later playback events.
     */
    private void playVoice(int type, View view, String path, final int position) {
        int playBg = type == 0 ? R.drawable.chat_play_self : R.drawable.chat_play_other;
        int stopBg = type == 0 ? R.drawable.chat_v_anim_self : R.drawable.chat_v_anim_other;

        final View playView = view;
        playView.setBackgroundResource(playBg);
        // Resets the last played view only when it is a different view. Its stop drawable comes
        // from the type stored on the earlier call, so an own row reset after a received one gets
        // the own-side drawable.
        if (lastPlayingView != null && playView != lastPlayingView) {
            int lastStopBg = playingType == 0 ? R.drawable.chat_v_anim_self : R.drawable.chat_v_anim_other;
            lastPlayingView.setBackgroundResource(lastStopBg);
        }
        lastPlayingView = playView;
        final int finalStopBg = stopBg;
        final int finalPlayBg = playBg;
        // Must be updated after the earlier type has been read above; reversing the order would
        // reset the previous view with the new row's drawable.
        playingType = type;
        ((AnimationDrawable) playView.getBackground()).start();
        isPlaying = true;
        playingPosition = position;
        // Playback runs through the proxy with this callback. The play and stop drawable ids and
        // the position were copied into finals so each callback can use them.
        CTChatClientProxy.getInstance("ct_chat").play(context, path, new CTChatPalyCallBack() {
            @Override
            public void onPrepared() {
                LogUtils.d("onPrepared");
            }

            @Override
            public void onComplete() {
                // Stopping is wrapped because the background may no longer be an
                // AnimationDrawable. The stop drawable is set afterwards in any case.
                try {
                    ((AnimationDrawable) playView.getBackground()).stop();
                } catch (Exception e) {
                }
                playView.setBackgroundResource(finalStopBg);
                // Only normal completion notifies AudioPlayerManager; pause, stop and error just
                // reset this adapter's fields and the view.
                AudioPlayerManager.getInstance(context.getApplicationContext()).onPlayComplete();
                isPlaying = false;
                playingPosition = -1;
            }

            @Override
            public void onPause() {
                try {
                    ((AnimationDrawable) playView.getBackground()).stop();
                } catch (Exception e) {
                }
                playView.setBackgroundResource(finalStopBg);
                isPlaying = false;
                playingPosition = -1;
            }

            @Override
            public void onResume() {
                // Resume restarts the current background, then sets the play drawable and marks
                // this position as playing again, so the next bind draws it animated.
                try {
                    ((AnimationDrawable) playView.getBackground()).start();
                } catch (Exception e) {
                }
                playView.setBackgroundResource(finalPlayBg);
                isPlaying = true;
                playingPosition = position;
            }

            @Override
            public void onStop() {
                try {
                    ((AnimationDrawable) playView.getBackground()).stop();
                } catch (Exception e) {
                }
                playView.setBackgroundResource(finalStopBg);
                isPlaying = false;
                playingPosition = -1;
            }

            @Override
            public void onError() {
                try {
                    ((AnimationDrawable) playView.getBackground()).stop();
                } catch (Exception e) {
                }
                playView.setBackgroundResource(finalStopBg);
                isPlaying = false;
                playingPosition = -1;
            }
        });
    }

    /**
     * Opens the linked address in the H5 container. The stored string carries the "url:" prefix
     * from the linkify methods, and a bare www address gets a scheme added when tapped.
     */
    private class UrlSpan extends ClickableSpan {

        private String url;
        private int color;

        private UrlSpan(String url, int color) {
            this.url = url;
            this.color = color;
        }

        @Override
        public void onClick(View widget) {
            // The field itself is overwritten, so later taps on the same span start from the
            // already stripped address.
            if (!TextUtils.isEmpty(url) && url.startsWith("url:")) {
                url = url.substring(4);
            }
            if (!TextUtils.isEmpty(url) && url.length() >= 3 && url.substring(0, 3).equalsIgnoreCase("www")) {
                url = "http://" + url;
            }
            CtripH5Manager.goToH5AdvContainerWithWebviewHistoryBack(context, url, null);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Gives link text the colour chosen by the linkify method and an underline, so links
            // stand out from the bubble text.
            ds.setColor(color);
            ds.setUnderlineText(true);
        }
    }

    /**
     * Shows the call confirmation dialog for the tapped number. The stored string carries a "tel:"
     * prefix from linkifyText, which is removed on the first tap.
     */
    private class PhoneSpan extends ClickableSpan {

        private String number;
        private int color;

        private PhoneSpan(String number, int color) {
            this.number = number;
            this.color = color;
        }

        @Override
        public void onClick(View widget) {
            if (!TextUtils.isEmpty(number) && number.startsWith("tel:")) {
                number = number.substring(4);
            }
            // The cast requires the adapter's context to be a CtripBaseActivityV2. With any other
            // context the tap throws ClassCastException.
            showCallDialog((CtripBaseActivityV2) context, number);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws phone links with the same colour and underline style as URL links.
            ds.setColor(color);
            ds.setUnderlineText(true);
        }
    }

}
