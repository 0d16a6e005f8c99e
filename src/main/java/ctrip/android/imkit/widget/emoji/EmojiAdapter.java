/*
 * Supplies the cells of one emoji grid page. It keeps its own copy of the items it is given and,
 * for each position, inflates an item layout that shows either the emoji text or, for a code of
 * -1, a delete icon. ChatEmojiPan creates one adapter per page and fills it once through
 * updateEmojis.
 */
package ctrip.android.imkit.widget.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class EmojiAdapter extends BaseAdapter{
	private Context mContext;
	private List<EmojiItemInfo> emojicons;

	public EmojiAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		this.emojicons = new ArrayList<EmojiItemInfo>();
	}

	/**
	 * Null or empty input is ignored and the current items stay. Otherwise the list is replaced
	 * and the grid is told to redraw.
	 */
	public void updateEmojis(List<EmojiItemInfo> mExpressionList) {
		if (mExpressionList != null && mExpressionList.size() > 0) {
			emojicons.clear();
			emojicons.addAll(mExpressionList);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return emojicons.size();
	}

	@Override
	public Object getItem(int position) {
		return emojicons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EmojiViewHolder mHolder = new EmojiViewHolder();
		convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_emoji_item, null);
		EmojiViewHolder.emojiTextView = (TextView) convertView.findViewById(R.id.tv_emoji_item);
		EmojiViewHolder.deleteImageView = (ImageView) convertView.findViewById(R.id.iv_emoji_delete);

		LogUtils.d("emoji info, position = " + position + "; info = " + emojicons.get(position).toString());
		// Code -1 marks the delete cell, so the text is hidden and the delete image is shown.
		// Other codes hide the image and show the text from getValue. Both branches set both
		// visibilities.
		if (emojicons.get(position).getCode() == -1) {
			EmojiViewHolder.emojiTextView.setVisibility(View.GONE);
			EmojiViewHolder.deleteImageView.setVisibility(View.VISIBLE);
			EmojiViewHolder.deleteImageView.setImageResource(R.drawable.imkit_common_sym_keyboard_delete);
			
		} else {
			EmojiViewHolder.deleteImageView.setVisibility(View.GONE);
			EmojiViewHolder.emojiTextView.setVisibility(View.VISIBLE);
			EmojiViewHolder.emojiTextView.setText(emojicons.get(position).getValue());
		}


		return convertView;
	}

	static class EmojiViewHolder {
		public static TextView emojiTextView;
		public static ImageView deleteImageView;
	}
}
