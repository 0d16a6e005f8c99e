/*
 * Shows a notice row with the page-wide translation state and lets the user switch it. On every
 * bind the state is read from the presenter's view: -1 hides the row, 0 offers translation into
 * the current locale's language, 1 shows that translation is in progress, and 2 offers to close
 * it. A click moves the state from 0 to 1 or from 2 to 0 and updates the text at once. It also
 * logs events on the network thread, tagged with the session id.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.view.View;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.ResourceUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.LocaleUtil;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

public class ChatTranslteStatusHolder
		extends BaseChatNoticeMessageHolder<IMCustomMessage> implements View.OnClickListener {
	private IMTextView translateStatusView;

	public ChatTranslteStatusHolder(Context context) {
		super(context, R.layout.chat_item_translate_status);
		translateStatusView = itemView.findViewById(R.id.tv_translate_state);
		// Fills in the default prompt before the first bind; the format puts the locale name into
		// the string's placeholder.
		translateStatusView.setText(String.format(StringResUtil.getString2(R.string.key_im_servicechat_fullpagetranslate), LocaleUtil.getLocaleName2()));
	}

	@Override
	public void setData(ImkitChatMessage message, IMCustomMessage messageContent) {
		// The state comes from the shared view rather than from the message, so every such row
		// shows the same page state.
		final int translateSwitchStatus = presenter.getView().getTranslateSwitchStatus();
		if (translateSwitchStatus == -1) {
			setVisibility(false);
		} else {
			setVisibility(true);
		}

		switch (translateSwitchStatus) {
			case 0:
				translateStatusView.setText(String.format(StringResUtil.getString2(R.string.key_im_servicechat_fullpagetranslate), LocaleUtil.getLocaleName2()));
				break;
			case 1:
				translateStatusView.setText(ResourceUtil.getStringFromRes(R.string.key_im_servicechat_fullpagetranslating));
				break;
			case 2:
				translateStatusView.setText(ResourceUtil.getStringFromRes(R.string.key_im_servicechat_fullpageclosetranslation));
				break;
			// Any other value keeps the text the view already shows.
			default:
				break;
		}
		translateStatusView.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The state is read again at click time because it may have changed since the last bind.
		final int translateSwitchStatus = presenter.getView().getTranslateSwitchStatus();
		// Only 0 and 2 react; a click while the state is 1, or any other value, does nothing.
		if (translateSwitchStatus == 0) {
			logStartPageTranslateAction();
			// The text is also set here, so the row shows the new state right after the click.
			presenter.getView().setTranslateStatus(1);
			translateStatusView.setText(ResourceUtil.getStringFromRes(R.string.key_im_servicechat_fullpagetranslating));
			// The start event is logged before the state changes and the in-progress trace after
			// it.
			logPageTranslatingAction();
		} else if (translateSwitchStatus == 2) {
			// Closing returns the row to state 0 and the default locale prompt.
			translateStatusView.setText(String.format(StringResUtil.getString2(R.string.key_im_servicechat_fullpagetranslate), LocaleUtil.getLocaleName2()));
			presenter.getView().setTranslateStatus(0);
			logClosePageTranslateAction();
		}
	}

	private void logStartPageTranslateAction() {
		logPageTranslateAction("c_implus_transallpage");
	}

	private void logClosePageTranslateAction() {
		logPageTranslateAction("c_implus_transclose");
	}

	private void logPageTranslatingAction() {
		logPageTranslateAction("o_implus_transinprocess", false);
	}

	/**
	 * The one-argument form logs a code event; only the in-progress event goes through logTrace.
	 */
	private void logPageTranslateAction(final String eventName) {
		logPageTranslateAction(eventName, true);
	}

	private void logPageTranslateAction(final String eventName, final boolean isCode) {
		// presenter.getSessionId() is read when the task runs on the network thread, not at click
		// time.
		ThreadUtils.runOnNetwork(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<>();
				map.put("sessionid", presenter.getSessionId());
				if (isCode) {
					IMActionLogUtil.logCode(eventName, map);
				} else {
					IMActionLogUtil.logTrace(eventName, map);
				}
			}
		});
	}
}
