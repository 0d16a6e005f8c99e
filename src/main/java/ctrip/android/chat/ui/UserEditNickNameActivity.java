/*
 * Edits the current user's nickname in the group whose id arrives in the "gid" extra, prefilled
 * from "nickname". An input filter caps the typed width at 30. A text watcher enables Save using a
 * rough width check, and Save runs a stricter weighted validation before calling
 * updateGroupMemberNick. On success the new name is returned under "nick_name" with result code 1
 * and the screen closes; on failure Save is enabled again for another try.
 */
package ctrip.android.chat.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.utils.ConnectivityUtil;

import ctrip.android.activity.CtripBaseActivityV2;
import ctrip.android.chat.R;
import ctrip.android.chat.bus.CTChatClientProxy;
import ctrip.android.chat.utils.ChatSession;
import ctrip.base.core.util.CommonUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改昵称
 */
public class UserEditNickNameActivity extends CtripBaseActivityV2 implements
        View.OnClickListener{

	private String groupId;
	private String originalNickName;
	
	private TextView cancelView;
	private Button saveButton;
	private ImageView closeButton;
	private EditText nickNameEdit;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_nickname_edit_base_layout);
		this.initViews();

	}

	private void initViews() {
		Intent intent = getIntent();
		groupId = intent.getStringExtra("gid");
		originalNickName = intent.getStringExtra("nickname");

		cancelView = (TextView) findViewById(R.id.cancel_tv);
		cancelView.setOnClickListener(this);
		
		saveButton = (Button) findViewById(R.id.save_tv);
		// Save starts disabled; only the text watcher below turns it on.
		setSaveEnabled(false);
		saveButton.setOnClickListener(this);

		closeButton = (ImageView) findViewById(R.id.chat_nickname_close);
		closeButton.setOnClickListener(this);

		nickNameEdit = (EditText) findViewById(R.id.chat_nickname_edit);
		// Limits typed input to a width of 30, where each CJK character counts as 3 and any other
		// character as 1.
		nickNameEdit.setFilters(new InputFilter[] { new NicknameLengthFilter(30) });
		// The prefill runs before the watcher is attached, so the original name alone never
		// enables Save.
		if (!TextUtils.isEmpty(originalNickName)) {
			nickNameEdit.setText(originalNickName);
		}
		nickNameEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// Enables Save once the width is at least 4 and the text differs from the
				// original; for example "abcd" gives 4 and "张三" gives 6, while "abc" gives only 3.
				if (getNameWidth(s.toString()) >= 4
						&& !s.toString().equals(originalNickName)) {
					setSaveEnabled(true);
				} else {
					setSaveEnabled(false);
				}
			}
		});
		
		// Page fields inherited from the base activity, set from the owner id and the group id.
		PageCode = "IM_modifiedgroupnickname";
		PageDescription = "ownerId:" + ChatSession.getOwnerId() + " |gid: " + groupId;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.cancel_tv) {
			finish();
		} else if (v.getId() == R.id.save_tv) {
			saveNickName();
		} else if (v.getId() == R.id.chat_nickname_close) {
			clearInput();
		}
	}

	private void saveNickName() {

		String inputNickName = nickNameEdit.getText().toString();
		if (validateNickName(inputNickName)) {
			// An unchanged valid name closes the screen without any network call.
			if (inputNickName.equals(originalNickName)) {
				finish();
			} else {
				updateNickName(inputNickName);
			}
		} else {
			// Marks the field as selected after a rejected name; validateNickName has already
			// shown the reason.
			nickNameEdit.setSelected(true);
		}
	}

	private void setSaveEnabled(final boolean enabled) {
		// Posted to the UI thread so it can also be called from the update callback.
		runOnUiThread(new Runnable() {
			public void run() {
				if(enabled){
					saveButton.setTextColor(Color.WHITE);
				}else{
					saveButton.setTextColor(Color.parseColor("#A5D3EF"));
				}
				saveButton.setEnabled(enabled);
			}
		});
	}

	/**
	 * 更新昵称
	 * @param nickName 昵称
     */
	private void updateNickName(final String nickName) {
		if (!ConnectivityUtil.isNetworkAvailable(this)) {
			CommonUtil.showToast("网络不稳定，再试试吧");
			return;
		} else {
			CommonUtil.showToast("处理中...");
		}
		// Disabled while the request is pending so a second tap cannot send it again.
		setSaveEnabled(false);

		CTChatClientProxy.getInstance("ct_chat").updateGroupMemberNick(
				groupId,
				ChatSession.getOwnerId(),
				nickName,
				new CTChatResultCallBack() {
					@Override
					public void onResult(ErrorCode code, Object o, Exception e) {
						if (code == ErrorCode.SUCCESS) {
                            Intent intent = new Intent();
                            intent.putExtra("nick_name", nickName);
                            setResult(1,intent);
							UserEditNickNameActivity.this.finish();
						} else {
							showToast("修改失败，稍后再试");
							// Enabled again after a failure so the user can retry.
							setSaveEnabled(true);
						}
					}
				});
	}

	private void clearInput() {
		nickNameEdit.setText("");
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonUtil.showToast(text);
			}
		});
	}

	/**
	 * Stricter check used on Save. CJK characters U+4E00 to U+9FA5 count 2; ASCII letters, digits,
	 * '-' and '_' count 1; any other character stops the check with a toast. The total must lie in
	 * 4..30, so "ab张" scores 4 and passes while "abc" scores 3 and fails.
	 */
	private boolean validateNickName(String nickName) {
		if (TextUtils.isEmpty(nickName)) {
			return false;
		}

		int len = nickName.length();
		int value = 0;
		for (int i = 0; i < len; i++) {
			char c = nickName.charAt(i);
			if (c >= '一' && c <= '龥') {
				value += 2;
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				value += 1;
			} else if (c == '-' || c == '_') {
				value += 1;
			} else if ((c >= '0' && c <= '9')) {
				value += 1;
			} else {
                CommonUtil.showToast("仅可输入中英文、数字、“-”、“_”");
                return false;
			}
		}
		if (value >= 4 && value <= 30) {
			return true;
		} else {
			CommonUtil.showToast("请输入4-30个字符");
			return false;
		}
	}
	
	/**
	 * Looser width used for the Save button: CJK characters count 3 and everything else 1, with no
	 * character rejected; this is the same weighting the input filter uses.
	 */
	private int getNameWidth(String nickName){
		int len = nickName.length();
		int value = 0;
		for (int i = 0; i < len; i++) {
			char c = nickName.charAt(i);
			if (c >= '一' && c <= '龥') {
				value += 3;
			} else {
				value += 1;
			}
		}
		return value;
	}

	private class NicknameLengthFilter implements InputFilter {
		String chinesePattern = "[\\u4e00-\\u9fa5]";

		int maxLength;

		public NicknameLengthFilter(int max) {
			maxLength = max;
		}

		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Width of the text that remains outside the replaced range dest[dstart, dend), so
			// replacing a selection does not count the characters being removed.
			int destWidth = getWidth(dest.subSequence(0, dstart).toString()
					+ dest.subSequence(dend, dest.length()).toString());
			int aimVal = getWidth(source.toString());
			// Over the limit, only as much of the insertion as fits is kept. For example, 9 CJK
			// characters already present (width 27) plus "张张" (width 6) gives keep 3, and only "张"
			// is inserted.
			if (destWidth + aimVal > maxLength) {
				int keep = maxLength - destWidth;
				source = truncateToWidth(source.toString(), aimVal, keep);
			}
			return source;

		}

		private int countChineseWidth(String text) {
			int count = 0;
			// Adds 2 per match; the pattern has no groups, so the inner loop runs once for each
			// CJK character.
			Pattern p = Pattern.compile(chinesePattern);
			Matcher m = p.matcher(text);
			while (m.find()) {
				for (int i = 0; i <= m.groupCount(); i++) {
					count = count + 2;
				}
			}
			return count;
		}

		private String truncateToWidth(String text, int textWidth, int keep) {
			String result = null;
			// A keep of zero or less means nothing fits, so the whole insertion is dropped.
			if (keep > 0) {
				if (textWidth <= keep) {
					return text;
				}

				try {
					// Each character has a width of at least 1, so more than keep characters can
					// never fit; cutting first shortens the trimming loop below.
					if (text.length() > keep) {
						text = text.substring(0, keep);
					}
					int width = getWidth(text);
					// Drops trailing characters until the width fits; "张张" with keep 3 becomes
					// "张".
					while (width > keep) {
						text = text.substring(0, text.length() - 1);
						width = getWidth(text);
					}
					return text;

				} catch (Exception e) {
					return "";
				}

			} else {
				try {
					result = "";
					return result;
				} catch (Exception e) {
					return "";
				}
			}

		}

		private int getWidth(String s) {
			// Length plus 2 per CJK character, so a CJK character counts 3 and any other 1; null
			// or empty text counts 0.
			return TextUtils.isEmpty(s) ? 0 : (s.length() + countChineseWidth(s
					.toString()));
		}
	}

}
