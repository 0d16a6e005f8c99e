/*
 * Backs one page of the classic emoji grid: updateEmojis copies a list of items into the adapter,
 * and getView turns each item into a cell according to its code. A code of -1 shows the delete-key
 * icon. Any other code is passed to the image view as a drawable resource id, and the cell's
 * background then depends on whether the code is 0. The text view is hidden in every branch, so
 * cells show only images.
 */
package ctrip.android.imkit.widget.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

public class ClassicEmojiAdapterNew extends BaseAdapter {
    /**
     * Adapter-owned copy of the items; getCount, getItem and getView all index into it, so
     * positions match the caller's list order.
     */
    private List<ClassicEmojiItemInfoNew> emojicons;
    private int rows;
    private Context mContext;

    public ClassicEmojiAdapterNew(Context context) {
        mContext = context;
        emojicons = new ArrayList();
    }

    public void updateEmojis(List<ClassicEmojiItemInfoNew> datas, int emojiRows) {
        // A null or empty list keeps the previous items and skips the refresh, so the adapter
        // can't be cleared through this method.
        if (datas != null && datas.size() > 0) {
            emojicons.clear();
            emojicons.addAll(datas);

            notifyDataSetChanged();
        }

        rows = emojiRows;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh cell is inflated on every call and the passed convertView is replaced, so no
        // view is recycled and the holder lives only for this call.
        ClassicEmojiAdapter.ClassicEmojiViewHolder emojiViewHolder = new ClassicEmojiAdapter.ClassicEmojiViewHolder();

        convertView = LayoutInflater.from(mContext).inflate(R.layout.imkit_emoji_classic_item, null);
        emojiViewHolder.emojiText = (IMTextView) convertView.findViewById(R.id.tv_emoji_item);
        emojiViewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_emoji_delete);
        LogUtil.d("emoji info, position = " + position + "; info = " + emojicons.get(position).toString());

        //设置表情
        int code = emojicons.get(position).getCode();
        if (code == -1) {
            emojiViewHolder.emojiText.setVisibility(View.GONE);
            emojiViewHolder.deleteIcon.setVisibility(View.VISIBLE);
            emojiViewHolder.deleteIcon.setImageResource(R.drawable.imkit_common_sym_keyboard_delete);
        } else {
            emojiViewHolder.emojiText.setVisibility(View.GONE);
            emojiViewHolder.deleteIcon.setVisibility(View.VISIBLE);
            emojiViewHolder.deleteIcon.setImageResource(emojicons.get(position).getCode());

            // Code 0 is a blank filler cell, so it gets a transparent background instead of the
            // pressed-state selector.
            if (code == 0) {
                convertView.setBackgroundResource(R.color.chat_color_transparent);
            } else {
                convertView.setBackgroundResource(R.drawable.imkit_emoji_item_selector);
            }
        }

        return convertView;
    }
}
