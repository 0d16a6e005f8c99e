/*
 * Shows an edit screen for the remark (memo name) of one user. The user id and current remark
 * reach it through the arguments built by newInstance and are read in onCreate. onCreateView
 * prefills the text field, and onViewCreated focuses it and raises the keyboard. Cancel goes back,
 * while save runs checkValid and, if that passes, sends the text through
 * IMUserService.updateContactsInfo. The result callback switches to the UI thread, then either
 * goes back and posts a PersonRemarkEvent with the user id and new text, or shows a failure toast.
 */
package ctrip.android.imkit.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.EditLengthFilter;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.events.PersonRemarkEvent;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.ColorUtil;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.widget.IMEditText;
import ctrip.android.kit.widget.IMTextView;

public class PersonRemarksFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Argument keys shared by newInstance and onCreate; both sides must use the same strings.
     */
    public static final String USER_ID = "user_id";
    public static final String USER_MEMO_NAME = "user_memo_name";
    private IMEditText remarks;
    private View rootView;
    private String userId;
    private String memoName;


    /**
     * Both values go into the arguments, so a fragment the system recreates reads them again in
     * onCreate; either may be null.
     */
    public static PersonRemarksFragment newInstance(String userId,String memoName){
        Bundle args = new Bundle();
        args.putString(USER_ID, userId);
        args.putString(USER_MEMO_NAME, memoName);
        PersonRemarksFragment fragment = new PersonRemarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Fields are filled before super.onCreate; with no arguments both userId and memoName stay
        // null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            userId = bundle.getString(USER_ID);
            memoName = bundle.getString(USER_MEMO_NAME,memoName);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ChatStatusBarUtil.resumeStatusBarColor(getActivity(), Color.WHITE, true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.imkit_fragment_person_remarks,container,false);
        IMTextView cancel = rootView.findViewById(R.id.chat_back_text);
        cancel.setOnClickListener(this);
        cancel.setText(StringResUtil.getString(R.string.key_common_tip_hotelchat_cancel));
        cancel.setPadding(DensityUtils.dp2px(getContext(), 10), 0, 0, 0);
        cancel.setTextColor(ColorUtil.getColor(R.color.imkit_new_main_text));
        cancel.setOnClickListener(this);

        IMKitFontView back = rootView.findViewById(R.id.chat_back);
        back.setCode(IconFont.iconBack);
        back.setVisibility(View.GONE);

        IMTextView chat_title = rootView.findViewById(R.id.chat_title);
        chat_title.setText(StringResUtil.getString(R.string.imkit_chat_set_remark));

        // remarks is assigned here, and onViewCreated and onClick read it later, so they rely on
        // this view already being inflated.
        remarks = rootView.findViewById(R.id.person_remarks_memo);
        remarks.setFilters(new InputFilter[]{new EditLengthFilter(30)});
        // When memoName equals, ignoring case, the value Utils.encryptUID gives for userId, the
        // field is left blank instead of showing that value as the remark.
        if (!StringUtil.equalsIgnoreCase(memoName, Utils.encryptUID(userId))) {
            remarks.setText(memoName);
        }
        IMTextView save = rootView.findViewById(R.id.right_text);
        save.setText(StringResUtil.getString(R.string.key_im_servicechat_setting_nickname_save));
        save.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so remarks is set; the field takes focus and the soft keyboard
        // opens on it at once.
        remarks.setFocusable(true);
        remarks.requestFocus();
        InputMethodUtils.showSoftKeyboard(remarks);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // The keyboard is hidden on every non-null click, before the branch on which button was
        // tapped.
        InputMethodUtils.hideSoftKeyboard(v);
        if (id == R.id.chat_back_text) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else if (id == R.id.right_text) {
            final String remarkText = remarks.getText().toString();
            // An empty remark passes checkValid and is sent to updateContactsInfo as an empty
            // string.
            boolean isValid = checkValid(remarkText);
            if (isValid) {
                IMResultCallBack<Object> callBack = new IMResultCallBack<Object>() {
                    @Override
                    public void onResult(final ErrorCode code, Object result, Exception exception) {
                        // The callback switches to the UI thread before it touches the activity or
                        // shows a toast.
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (code == ErrorCode.SUCCESS) {
                                    if (getActivity() != null) {
                                        getActivity().onBackPressed();
                                    }
                                    // The event is posted after going back and carries the userId
                                    // and the text captured at the moment save was tapped.
                                    EventBusManager.post(new PersonRemarkEvent(userId, remarkText));
                                } else {
                                    ChatCommonUtil.showToast(R.string.imkit_person_remark_setting_failed);
                                }
                            }
                        });
                    }
                };
                IMSDK.getService(IMUserService.class).updateContactsInfo(userId, remarkText, null,
                        callBack);
            }
        }
    }

    /**
     * Weights each character and rejects the whole text on the first one outside the allowed sets.
     * Characters from 0x4E00 to 0x9FA5 count 2, and ASCII letters, digits, '-' and '_' count 1.
     * For example, "ab" followed by one character from that range scores 1+1+2 = 4. Fifteen such
     * characters score 30 and pass, while sixteen score 32 and fail.
     */
    private boolean checkValid(String remarks) {
        if (TextUtils.isEmpty(remarks)) {
            return true;
        }
        final int length = remarks.length();
        int len = 0;
        for (int i = 0; i < length; i++) {
            char ch = remarks.charAt(i);
            if (ch >= 0x4E00 && ch <= 0x9FA5) {
                len += 2;
            } else if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
                len++;
            } else if (ch == '-' || ch == '_') {
                len++;
            } else if (ch >= '0' && ch <= '9') {
                len++;
            } else {
                // Any other character, including a space, fails at once with the character toast,
                // however short the text is.
                ChatCommonUtil.showToast(R.string.imkit_remark_input_limit_char);
                return false;
            }
        }
        if (len > 30) {
            ChatCommonUtil.showToast(R.string.imkit_remark_input_limit_length);
            return false;
        }
        return true;
    }

}
