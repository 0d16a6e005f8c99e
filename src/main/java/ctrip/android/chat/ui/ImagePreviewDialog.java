/*
 * Holds a view given through setCustomView and returns it when the dialog callback asks for the
 * TAG tag; any other tag gets null, and an unset view comes back as null.
 */
package ctrip.android.chat.ui;

import android.view.View;

import ctrip.android.fragment.CtripBaseFragmentV2;
import ctrip.android.fragment.dialog.CtripCustomerFragmentCallBack;

/**
 * 图片预览对话框
 * 
 */
public class ImagePreviewDialog extends CtripBaseFragmentV2 implements CtripCustomerFragmentCallBack {
	private View customView;

	public static final String TAG = "chat_message_operation_dialog";

	public void setCustomView(View view) {
		customView = view;
	}

	@Override
	public View getCustomerView(String tag) {
		if (TAG.equals(tag)) {
			return customView;
		}
		return null;
	}
	
}
