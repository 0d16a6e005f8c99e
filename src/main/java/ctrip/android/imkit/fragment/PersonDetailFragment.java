/*
 * Profile screen for one user: it shows avatar, display name, location, gender and nickname, first
 * from locally stored user and group-member records, then again after a remote contact fetch
 * succeeds. newInstance packs user id, partner id and conversation type into arguments that
 * onCreate reads before the view is built. The fragment registers on the event bus in onCreate and
 * unregisters in onDestroy, so onEvent can apply a PersonRemarkEvent for this user to the title
 * and the cached contact record. memoName is shared state: updateInfo and onEvent write it, and
 * the "more" dialog reads it to seed the remark editor. When the user is the logged-in account,
 * the start-chat button and the "more" entry are hidden.
 */
package ctrip.android.imkit.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.events.PersonRemarkEvent;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.RoundImageView;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.db.entity.ContactInfo;
import ctrip.android.imlib.sdk.db.entity.UserInfo;
import ctrip.android.imlib.sdk.db.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatUserInfoDbStore;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.ColorUtil;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.widget.IMButton;
import ctrip.android.kit.widget.IMTextView;

import org.greenrobot.eventbus.Subscribe;

public class PersonDetailFragment extends BaseFragment implements View.OnClickListener {

    public static final String USER_ID = "user_id";
    public static final String PARTNER_ID = "partner_id";
    public static final String CONVERSATION_TYPE = "conversation_type";
    /**
     * Static, so it is computed once when the class loads: screen width minus 130dp. For example,
     * if getScreenWidth returns 1080 and dp2px returns 390, the name's max width is 690.
     */
    private static int titleWidth = DensityUtils.getScreenWidth() - DensityUtils.dp2px(null, 130);
    private View rootView;
    private RoundImageView avatar;
    private IMTextView title;
    private ImageView gender;
    private View history;
    private IMTextView address;
    private IMTextView nick;
    private IMButton startChat;

    /**
     * Only loaded when the conversation type is "groupchat"; otherwise it stays null and no group
     * nickname is used.
     */
    private IMGroupMember memberInfo;
    private UserInfo userInfo;

    private String userId;
    private String partnerId;
    private String conversationType;
    /**
     * Remark name from the contact record, replaced by onEvent when a remark for this user
     * arrives.
     */
    private String memoName;

    public static PersonDetailFragment newInstance(String userId, String partnerId, String conversationType) {
        Bundle args = new Bundle();
        args.putString(USER_ID, userId);
        args.putString(PARTNER_ID, partnerId);
        args.putString(CONVERSATION_TYPE, conversationType);
        PersonDetailFragment fragment = new PersonDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate so the fields are set before any later
        // lifecycle step uses them; without arguments all three stay null.
        Bundle args = getArguments();
        if (args != null) {
            userId = args.getString(USER_ID);
            partnerId = args.getString(PARTNER_ID);
            conversationType = args.getString(CONVERSATION_TYPE);
        }
        EventBusManager.register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        EventBusManager.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ChatStatusBarUtil.resumeStatusBarColor(getActivity(), Color.WHITE, true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.imkit_fragment_person_detail, container, false);

        // Local database reads run synchronously here so the screen shows cached data before the
        // remote fetch returns.
        if (TextUtils.equals("groupchat", conversationType)) {
            memberInfo = CTChatGroupMemberDbStore.instance().getGrogupMember(partnerId, userId);
        }
        userInfo = CTChatUserInfoDbStore.instance().userInfoForID(userId);

        IMKitFontView back = rootView.findViewById(R.id.chat_back);
        back.setCode(IconFont.iconGlyph21);
        back.setOnClickListener(this);
        final IMTextView titleTv = rootView.findViewById(R.id.chat_title);
        titleTv.setText(StringResUtil.getString2(R.string.key_im_servicechat_homepage_details));
        final IMTextView rightText = rootView.findViewById(R.id.right_text);
        rightText.setTextColor(ColorUtil.getColor2(R.color.imkit_new_main_text));
        rightText.setText(StringResUtil.getString2(R.string.imkit_more));
        rightText.setOnClickListener(this);

        avatar = rootView.findViewById(R.id.person_detail_img);
        title = rootView.findViewById(R.id.person_detail_name);
        title.setMaxWidth(titleWidth);
        gender = rootView.findViewById(R.id.person_detail_gender);
        gender.setVisibility(View.GONE);
        history = rootView.findViewById(R.id.person_detail_history);
        history.setVisibility(View.GONE);
        address = rootView.findViewById(R.id.person_detail_address);
        nick = rootView.findViewById(R.id.person_detail_nick);
        startChat = rootView.findViewById(R.id.person_detail_chat);

        updateInfo(userInfo, memberInfo);

        // The remote result only replaces the data on SUCCESS with a non-null user; on failure the
        // cached values stay on screen. The group member is re-read from the database, and the
        // redraw is posted to the UI thread because the callback thread is not guaranteed.
        IMSDK.getService(IMUserService.class).fetchContactsInfo(userId, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object obj, Exception e) {
                onContactsFetched(errorCode, (UserInfo) obj, e);
            }

            public void onContactsFetched(ErrorCode errorCode, UserInfo obj, Exception e) {
                if (errorCode == ErrorCode.SUCCESS && obj != null) {
                    if (TextUtils.equals("groupchat", conversationType)) {
                        memberInfo = CTChatGroupMemberDbStore.instance().getGrogupMember(partnerId, userId);
                    }
                    userInfo = obj;
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateInfo(userInfo, memberInfo);
                        }
                    });
                }
            }
        });

        String account = IMSDK.getService(IMLoginService.class).currentAccount();
        // Compared without case against the logged-in account, so a different letter case in the
        // id still counts as the current user.
        if (StringUtil.equalsIgnoreCase(userId, account)) {
            startChat.setVisibility(View.GONE);
            rightText.setVisibility(View.GONE);
        } else {
            startChat.setVisibility(View.VISIBLE);
            rightText.setVisibility(View.VISIBLE);
            startChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().finish();
                        ChatActivity.startChatDetail(getActivity(), userId, 0, ConversationType.CHAT);
                    }
                }
            });
        }
        return rootView;
    }

    /**
     * A ContactInfo from userInfo overrides one from memberInfo, and a non-empty contact nickname
     * overrides userInfo's nickname. The title is chosen by Utils.getShowName from remark name,
     * group nickname, nickname and user id.
     */
    private void updateInfo(UserInfo userInfo, IMGroupMember memberInfo) {
        String groupNickName = "";
        String fallbackName = userId;
        String nickName = "";

        ContactInfo contactInfo = null;

        if (memberInfo != null) {
            groupNickName = memberInfo.getNick();
            if (memberInfo.getContactInfo() != null) {
                contactInfo = memberInfo.getContactInfo();
            }
        }

        if (userInfo != null) {
            nickName = userInfo.getNickName();
            if (userInfo.getContactInfo() != null) {
                contactInfo = userInfo.getContactInfo();
            }
        }

        if (contactInfo != null && !TextUtils.isEmpty(contactInfo.getNickName())) {
            nickName = contactInfo.getNickName();
        }

        String avaterUrl = contactInfo != null ? contactInfo.getAvatar() : "";
        IMImageLoaderUtil.displayChatAvatar(avaterUrl, avatar);

        memoName = contactInfo != null ? contactInfo.getMemoName() : "";
        title.setText(Utils.getShowName(memoName, groupNickName, nickName, fallbackName));

        String addr = contactInfo != null ? contactInfo.getLocation() : "";
        // Location is hidden when missing, empty or the literal "UNKNOWN".
        if (!TextUtils.isEmpty(addr) && !addr.equals("UNKNOWN")) {
            address.setVisibility(View.VISIBLE);
            address.setText(addr);
        } else {
            address.setVisibility(View.GONE);
        }

        // With no contact record, sex defaults to "UNKNOWN" and the icon is hidden; any value
        // other than "UNKNOWN", "M" or "F" leaves the icon's visibility as it was.
        String sex = contactInfo != null ? contactInfo.getGender() : "UNKNOWN";
        if (TextUtils.equals(sex, "UNKNOWN")) {
            gender.setVisibility(View.GONE);
        } else if (TextUtils.equals(sex, "M")) {
            gender.setVisibility(View.VISIBLE);
            gender.setImageResource(R.drawable.imkit_chat_person_detail_male);
        } else if (TextUtils.equals(sex, "F")) {
            gender.setVisibility(View.VISIBLE);
            gender.setImageResource(R.drawable.imkit_chat_person_detail_female);
        }
        // The nick line is always visible. It shows nickName unless that is empty or equals,
        // ignoring case, StringUtil.encryptUID of the user id; in those cases the encryptUID value
        // is shown. For example, an empty nickName shows the encryptUID value.
        if (!TextUtils.isEmpty(nickName) && !StringUtil.equalsIgnoreCase(nickName, StringUtil.encryptUID(fallbackName))) {
            nick.setVisibility(View.VISIBLE);
            nick.setText(String.format("%s：", StringResUtil.getString2(R.string.imkit_nick)) + nickName);
        } else {
            nick.setVisibility(View.VISIBLE);
            nick.setText(String.format("%s：", StringResUtil.getString2(R.string.imkit_nick)) + StringUtil.encryptUID(fallbackName));
        }

    }

    @Override
    public void onClick(View view) {
        // Clicks that fail Utils.checkClickValidate are dropped, as are null views.
        if (view == null || !Utils.checkClickValidate()) {
            return;
        }
        int i = view.getId();
        if (i == R.id.chat_back) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }

        } else if (i == R.id.right_text) {
            showMoreDialog();

        }
    }

    /**
     * Builds a full-width dialog pinned to the bottom with no decor padding; it returns early when
     * the fragment is no longer attached to a context or activity.
     */
    private void showMoreDialog() {
        Context context = getContext();
        if (context == null || getActivity() == null) {
            return;
        }

        final Dialog dialog = new Dialog(context, R.style.imkitBottomDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.imkit_dialog_person_detail_more, null);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.imkitBottomDialogAnim);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.setContentView(view);

        IMButton remark = view.findViewById(R.id.more_remark);
        IMButton blacklist = view.findViewById(R.id.more_blacklist);
        IMButton delete = view.findViewById(R.id.more_delete);
        IMButton cancel = view.findViewById(R.id.more_cancel);

        dialog.show();

        remark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remark editor starts with the current remark name, or the user's nickname
                // when no remark is set and userInfo is loaded.
                String memoTemp = TextUtils.isEmpty(memoName) && userInfo != null ? userInfo.getNickName() : memoName;
                addFragment(PersonRemarksFragment.newInstance(userId, memoTemp));
                dialog.dismiss();
            }
        });

        // The blacklist, delete and cancel buttons each only dismiss the dialog.
        blacklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

    }

    @Subscribe
    public void onEvent(PersonRemarkEvent event) {
        // Events for other users are ignored; the id match ignores case.
        if (event == null || !StringUtil.equalsIgnoreCase(userId, event.uid)) {
            return;
        }
        memoName = event.memoName;
        if (userInfo != null) {
            // A cached contact record is updated in place. Without one, a ContactInfo is built
            // from the user service's record (id, portrait, nickname, new remark) and saved
            // through updateUserInfo.
            if (userInfo.getContactInfo() != null) {
                userInfo.getContactInfo().setMemoName(memoName);
            } else {// userInfo这个对象没有contactInfo
                IMUserInfo realUserInfo = IMSDK.getService(IMUserService.class).userInfo(userInfo.getUserID());
                ContactInfo contact = new ContactInfo();
                contact.setContactId(realUserInfo.getUserID());
                contact.setAvatar(realUserInfo.getPortraitUrl());
                contact.setMemoName(memoName);
                contact.setNickName(realUserInfo.getNick());
                realUserInfo.setContactInfo(contact);

                IMSDK.getService(IMUserService.class).updateUserInfo(realUserInfo, false, null);
            }
        }

        if (title != null) {
            // An empty remark falls back to getShowName without a group nickname, using userInfo's
            // nickname and id when loaded, else the fragment's userId.
            if (TextUtils.isEmpty(memoName)) {
                title.setText(Utils.getShowName(memoName, null, userInfo != null ? userInfo.getNickName() : null, userInfo != null ? userInfo.getUserID() : userId));
            } else {
                title.setText(memoName);
            }
        }
    }

}
