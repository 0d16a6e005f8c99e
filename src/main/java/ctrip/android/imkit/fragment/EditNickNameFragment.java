/*
 * Lets the signed-in user change their nickname in one group, from a single text field with
 * Cancel, Clear and Save controls. newInstance packs the group id, the starting nickname and a
 * user id into the fragment arguments, and onCreate copies them into fields. onCreateView prefills
 * the field, limits input, and registers this fragment as the click and text listener. Each edit
 * re-checks the weighted length from s_length to enable or disable Save. Save runs checkValid and
 * then the group service call, whose result is handled on the UI thread by posting an update event
 * and closing, or by showing a toast.
 */
package ctrip.android.imkit.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.utils.EditLengthFilter;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.viewmodel.events.UpdateGroupUserNickEvent;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMButton;
import ctrip.android.kit.widget.IMEditText;
import ctrip.android.kit.widget.IMTextView;

public class EditNickNameFragment extends BaseFragment implements TextWatcher, View.OnClickListener {
    private String groupId;
    private String nickName;
    private String userId;
    private ViewHolder mRootHolder;
    private GroupChatSettingFragment mLastFragment;

    private static final String BUNDLE_TAG_GROUP_ID = "group_id";
    private static final String BUNDLE_TAG_NICK_NAME = "nick_name";
    private static final String BUNDLE_TAG_USER_ID = "user_id";

    /**
     * The values travel in the arguments Bundle rather than in constructor parameters, which is
     * how the platform restores a fragment after recreation. nickName and userId may be null; a
     * null nickName leaves the field empty.
     */
    public static EditNickNameFragment newInstance(@NonNull String groupId, String nickName, String userId) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_TAG_GROUP_ID, groupId);
        bundle.putString(BUNDLE_TAG_NICK_NAME, nickName);
        bundle.putString(BUNDLE_TAG_USER_ID, userId);

        EditNickNameFragment fragment = new EditNickNameFragment();
        fragment.setArguments(bundle);
        return fragment;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments the three fields stay null. A null nickName means the equals checks in
        // afterTextChanged and saveNickName never match.
        if (arguments != null) {
            groupId = arguments.getString(BUNDLE_TAG_GROUP_ID);
            nickName = arguments.getString(BUNDLE_TAG_NICK_NAME);
            userId = arguments.getString(BUNDLE_TAG_USER_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.imkit_fragment_edit_nick_name, container, false);
        mRootHolder = new ViewHolder(rootView);
        // The text is set before the watcher is added below, so prefilling does not run
        // afterTextChanged. Save keeps the disabled state set further down until the user edits.
        if (!TextUtils.isEmpty(nickName)) {
            mRootHolder.editText.setText(nickName);
        }

        // 30 is also the upper bound that checkValid applies to the weighted length.
        mRootHolder.editText.setFilters(new InputFilter[]{new EditLengthFilter(30)});
        mRootHolder.editText.addTextChangedListener(this);

        mRootHolder.cancelText.setOnClickListener(this);
        mRootHolder.saveButton.setOnClickListener(this);
        mRootHolder.clearIcon.setOnClickListener(this);
        // Save starts disabled, with the same colour pair that setSaveBtnState uses, so the
        // button's look always matches its enabled flag.
        mRootHolder.saveButton.setEnabled(false);
        mRootHolder.saveButton.setTextColor(Color.parseColor("#A5D3EF"));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        ChatStatusBarUtil.resumeStatusBarColor(getActivity(), 0xFFFFFFFF, true);
    }

    @Override
    public void onClick(View v) {
        // Ids are matched to the three views registered in onCreateView. Clicks on any other view
        // are ignored.
        if (v.getId() == R.id.tv_cancel) {
            dismissSelf();
        } else if (v.getId() == R.id.tv_save) {
            saveNickName();
        } else if (v.getId() == R.id.iv_et_nickname_clear) {
            cleanInput();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Save is enabled only if the s_length weight is at least 4 and the text differs from the
        // starting nickname. For example, "abcd" weighs 4 and enables Save, and so do two CJK
        // ideographs, which weigh 2 each.
        if (s_length(s.toString()) >= 4 && !s.toString().equals(nickName)) {
            setSaveBtnState(true);
        } else {
            setSaveBtnState(false);
        }
    }

    /**
     * Keeps the text colour and the enabled flag of Save in step. The failure path in saveNickName
     * also calls this.
     */
    private void setSaveBtnState(boolean enable) {
        if (enable) {
            mRootHolder.saveButton.setTextColor(0xFF287DFA);
        } else {
            mRootHolder.saveButton.setTextColor(Color.parseColor("#A5D3EF"));
        }
        mRootHolder.saveButton.setEnabled(enable);
    }

    private void cleanInput() {
        // Clearing fires afterTextChanged with an empty string of weight 0, which disables Save.
        mRootHolder.editText.setText("");
    }

    /**
     * Weights ideographs as 2 and ASCII letters, digits, '-' and '_' as 1, and accepts totals from
     * 4 to 30. For example, "张三ab" gives 2+2+1+1=6 and is valid, while "abc" gives 3 and shows the
     * length toast. Empty text returns false with no toast.
     */
    private boolean checkValid(String text) {
        boolean isValid;
        if (TextUtils.isEmpty(text)) {
            isValid = false;
        } else {
            int tCount = 0;
            char ch;
            for (int i = 0, s_length = text.length(); i < s_length; ++i) {
                ch = text.charAt(i);
                if (ch >= 0x4E00 && ch <= 0x9FA5) {
                    tCount++;
                    tCount++;
                } else if (ch >= 'a' && ch <= 'z' ||
                        ch >= 'A' && ch <= 'Z' ||
                        ch == '-' || ch == '_') {
                    tCount++;
                } else if (ch >= '0' && ch <= '9') {
                    tCount++;
                } else {
                    // The first disallowed char, such as a space or '.', ends the scan at once.
                    // Only the character toast is shown and the length check never runs.
                    ChatCommonUtil.showToast(R.string.imkit_nick_setting_limit_char);
                    return false;
                }
            }
            if (tCount < 4 || tCount > 30) {
                ChatCommonUtil.showToast(R.string.imkit_nick_setting_limit_length);
                isValid = false;
            } else {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Counts each CJK ideograph in U+4E00–U+9FA5 as 2 and every other char as 1, the checkValid
     * weight: "中a" is 3.
     */
    private int s_length(String str) {
        int valueLength = 0;
        char temp;
        for (int i = 0, s_length = str.length(); i < s_length; i++) {
            temp = str.charAt(i);
            if (temp >= 0x4E00 && temp <= 0x9FA5) {
                valueLength += 2;
            } else {
                valueLength++;
            }
        }
        return valueLength;
    }

    private void saveNickName() {
        // The keyboard is hidden whether or not validation passes.
        InputMethodUtils.hideSoftKeyboard(mRootHolder.editText);
        final String newNickName = mRootHolder.editText.getText().toString();
        if (checkValid(newNickName)) {
            // Save is normally disabled for unchanged text. If this branch is reached anyway, the
            // screen just closes with no service call.
            if (newNickName.equals(nickName)) {
                dismissSelf();
            } else {
                // The account comes from the login service, not from the userId argument.
                String uid = IMSDK.getService(IMLoginService.class).currentAccount();
                IMSDK.getService(IMGroupService.class).updateMyNickNameInGroup(uid, newNickName, groupId, new IMResultCallBack() {
                    @Override
                    public void onResult(IMResultCallBack.ErrorCode errCode, Object obj, Exception exception) {
                        // The result is moved to the UI thread because both branches touch views
                        // or close the fragment.
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (errCode == ErrorCode.SUCCESS) {
                                    // The event carries the group id and the login uid, so
                                    // listeners can refresh that member's nickname.
                                    EventBusManager.postOnUiThread(new UpdateGroupUserNickEvent(groupId, ChatUserManager.getLoginUid()));
                                    dismissSelf();
                                } else {
                                    ChatCommonUtil.showToast(R.string.imkit_nick_setting_failed);
                                    // After a failure Save is enabled again so the user can retry
                                    // with the same text.
                                    setSaveBtnState(true);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            // checkValid has already shown the reason as a toast. Marking the field selected keeps
            // focus on the rejected input.
            mRootHolder.editText.setSelected(true);
        }
    }

    public void setGroupSettingObj(GroupChatSettingFragment mLastFragment) {
        this.mLastFragment = mLastFragment;
    }

    @Override
    protected String generatePageCode() {
        return "IM_modifiedgroupnickname";
    }

    /**
     * Looks each control up once by id. The casts assume the layout declares these exact widget
     * types.
     */
    private class ViewHolder {

        public IMEditText editText;
        public IMTextView cancelText;
        public ImageView clearIcon;
        public IMButton saveButton;

        public ViewHolder(View rootView) {
            this.editText = (IMEditText) rootView.findViewById(R.id.et_nickname);
            this.cancelText = (IMTextView) rootView.findViewById(R.id.tv_cancel);
            this.clearIcon = (ImageView) rootView.findViewById(R.id.iv_et_nickname_clear);
            this.saveButton = (IMButton) rootView.findViewById(R.id.tv_save);
        }

    }
}
