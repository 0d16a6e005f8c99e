/*
 * Shows a tips image as a popup below an anchor view and works as a toggle: a show call while the
 * popup is visible switches to the disappear animation style and dismisses it. A tap on the image
 * also dismisses it.
 */
package ctrip.android.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import ctrip.android.chat.R;

public class GroupTipsPopupWindow extends PopupWindow {
	private View tipsView;

	public GroupTipsPopupWindow(Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tipsView = inflater.inflate(R.layout.chat_group_popupwindow_tips, null);

		setContentView(tipsView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		setBackgroundDrawable(new ColorDrawable(0));
		setAnimationStyle(R.anim.chat_recommand_appear);

		ImageView tips = (ImageView) tipsView
				.findViewById(R.id.chat_groupchat_noviceguide);
		// dismissListener is set by a field initializer, which runs before this constructor body,
		// so it is non-null here.
		tips.setOnClickListener(dismissListener);
	}

	public void show(View view) {
		if (!isShowing()) {
			// The popup is shifted 80 pixels left of the anchor's left edge.
			showAsDropDown(view, -80, 0);
		} else {
			// The style is set before dismiss so that closing uses the disappear animation.
			setAnimationStyle(R.anim.chat_recommand_disappear);
			this.dismiss();
		}
	}

	private View.OnClickListener dismissListener = new View.OnClickListener() {
		public void onClick(View view) {
			GroupTipsPopupWindow.this.dismiss();
		}
	};
}
