/*
 * Lets the logged-in user change their nickname within a group. newInstance stores the group id,
 * current nickname and user id, and onCreate reads them back. onCreateView prefills the field and
 * starts with Save disabled. Each edit re-evaluates Save through afterTextChanged. Pressing Save
 * runs the stricter isValidNickName check, then either closes when the text is unchanged or sends
 * the new nickname through CTChatClient. On the UI thread it then either posts
 * UpdateGroupUserNickEvent and closes, or shows an error toast. The class serves as both the text
 * watcher and the click listener for the input and its three buttons.
 */
package ctrip.android.imkit.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatUserManager;
import ctrip.android.imkit.manager.EventBusManager;
import ctrip.android.imkit.utils.EditLengthFilter;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.ThreadUtils;
import ctrip.android.imkit.viewmodel.events.UpdateGroupUserNickEvent;
import ctrip.android.imlib.CTChatClient;
import ctrip.android.imlib.callback.CTChatResultCallBack;
import ctrip.base.core.util.CommonUtil;

public class EditNickNameFragment extends BaseFragment implements TextWatcher, View.OnClickListener{

    private String groupId;
    private String nickName;
    private String userId;
    private NickNameViews views;
    private GroupChatSettingFragment groupSettingFragment;

    public static EditNickNameFragment newInstance(@NonNull String groupId, String nickName, String userId) {
        Bundle args = new Bundle();
        args.putString("group_id", groupId);
        args.putString("nick_name", nickName);
        args.putString("user_id", userId);
        EditNickNameFragment fragment = new EditNickNameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The keys match newInstance. Without arguments all three fields stay null and the
            // input starts empty.
            groupId = bundle.getString("group_id");
            nickName = bundle.getString("nick_name");
            userId = bundle.getString("user_id");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.imkit_fragment_edit_nick_name, container, false);
        views = new NickNameViews(view);
        if (!TextUtils.isEmpty(nickName)) {
            views.nickNameEdit.setText(nickName);
        }
        // Passes 30 to EditLengthFilter, the same upper bound that isValidNickName checks.
        views.nickNameEdit.setFilters(new InputFilter[]{new EditLengthFilter(30)});
        views.nickNameEdit.addTextChangedListener(this);
        views.cancelButton.setOnClickListener(this);
        views.saveButton.setOnClickListener(this);
        views.clearButton.setOnClickListener(this);
        // 默认置灰保存按钮
        views.saveButton.setEnabled(false);
        views.saveButton.setTextColor(Color.parseColor("#A5D3EF"));
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            dismissSelf();
        } else if (v.getId() == R.id.tv_save) {
            submitNickName();
        } else if (v.getId() == R.id.iv_et_nickname_clear) {
            clearInput();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Save is enabled only when getNickLength gives at least 4 and the text differs from the
     * starting nickname. Example: "ab3" weighs 3 and keeps Save disabled, while "abcd" weighs 4
     * and enables it. No upper bound or character check happens here; both wait for
     * isValidNickName.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // 最后加上名字不同的判断
        if (getNickLength(s.toString()) >= 4 && !s.toString().equals(nickName)) {
            updateSaveButton(true);
        } else {
            updateSaveButton(false);
        }
    }

    /**
     * Keeps the enabled state and the text colour in step. Every later Save toggle goes through
     * here; only the initial state is set directly in onCreateView.
     */
    private void updateSaveButton(boolean enabled) {
        if (enabled) {
            views.saveButton.setTextColor(Color.parseColor("#099fde"));
        } else {
            views.saveButton.setTextColor(Color.parseColor("#A5D3EF"));
        }
        views.saveButton.setEnabled(enabled);
    }

    private void clearInput() {
        // Setting empty text fires afterTextChanged, which then disables Save.
        views.nickNameEdit.setText("");
    }

    /**
     * Weighs characters like getNickLength but accepts only U+4E00–U+9FA5, ASCII letters, digits,
     * '-' and '_'. At the first other character it shows a toast and returns false. The total must
     * then fall within 4–30. Example: "张三ab" weighs 2+2+1+1 = 6 and passes, "abc" weighs 3 and
     * fails, and "a b" fails on the space. Null or empty text fails without a toast.
     */
    private boolean isValidNickName(String nick) {
        if (TextUtils.isEmpty(nick)) {
            return false;
        }
        int length = 0;
        int total = nick.length();
        for (int i = 0; i < total; i++) {
            char ch = nick.charAt(i);
            if (ch >= '\u4E00'  && ch  <= '\u9FA5') {
                length += 2;
            } else if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                length += 1;
            } else if (ch == '-' || ch == '_') {
                length += 1;
            } else if (ch >= '0' && ch <= '9'){
                length += 1;
            } else {
                CommonUtil.showToast("仅可输入中英文、数字、“-”、“_”");
                return false;
            }
        }
        if (length >= 4 && length <= 30) {
            return true;
        }
        CommonUtil.showToast("请输入4-30个字符");
        return false;
    }

    /**
     * Counts CJK characters in U+4E00–U+9FA5 as 2 and every other char as 1, with no character
     * check. Example: "李四" gives 4 and "abc" gives 3.
     */
    private int getNickLength(String nick) {
        int length = 0;
        int total = nick.length();
        for (int i = 0; i < total; i++) {
            char ch = nick.charAt(i);
            if (ch >= '\u4E00'  && ch  <= '\u9FA5') {
                length += 2;
            } else {
                length += 1;
            }
        }
        return length;
    }

    /**
     * A failed check marks the field as selected and keeps the fragment open. Unchanged text
     * closes without a network call.
     */
    private void submitNickName() {
        InputMethodUtils.hideSoftKeyboard(views.nickNameEdit);
        final String nickStr = views.nickNameEdit.getText().toString();
        // 只支持中英文数字下划线横线,最短4到最长30的格式
        if (!isValidNickName(nickStr)) {
            views.nickNameEdit.setSelected(true);
            return;
        }
        if (nickStr.equals(nickName)) {
            dismissSelf();
        } else {
            // call nick Name change
            CTChatClient.getInstance(null).updateGroupMemberNick(groupId, ChatUserManager.instance().getLoginUid(), nickStr, new CTChatResultCallBack() {
                @Override
                public void onResult(final ErrorCode errorCode, Object o, Exception e) {
                    // The result is handled on the UI thread because it touches views, shows a
                    // toast and calls dismissSelf.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (errorCode == ErrorCode.SUCCESS) {
                                UpdateGroupUserNickEvent updateGroupUserNickEvent = new UpdateGroupUserNickEvent(groupId, ChatUserManager.instance().getLoginUid());
                                EventBusManager.postOnUiThread(updateGroupUserNickEvent);
                                dismissSelf();
                            } else {
                                CommonUtil.showToast("修改失败，稍后再试");
                                // Save stays enabled, so the user can retry with the same text.
                                updateSaveButton(true);
                            }
                        }
                    });
                }
            });
        }
    }

    public void setGroupSettingObj(GroupChatSettingFragment obj) {
        this.groupSettingFragment = obj;
    }

    @Override
    protected String generatePageId() {
        return "IM_modifiedgroupnickname";
    }

    /**
     * Looks up the four views once in onCreateView. The fragment then reaches them through its
     * views field.
     */
    private class NickNameViews {
        public EditText nickNameEdit;
        public TextView cancelButton;
        public ImageView clearButton;
        public TextView saveButton;

        public NickNameViews(View view) {
            nickNameEdit = (EditText)view.findViewById(R.id.et_nickname);
            cancelButton = (TextView)view.findViewById(R.id.tv_cancel);
            clearButton = (ImageView)view.findViewById(R.id.iv_et_nickname_clear);
            saveButton = (TextView)view.findViewById(R.id.tv_save);
        }
    }
}
