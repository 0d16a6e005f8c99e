/*
 * Grid adapter for one page of classic emoji. It keeps its own list, refilled by updateEmojis, and
 * draws each cell either as a delete icon or as emoji text. The cell kind comes from the item's
 * code. Placeholder cells get a transparent background so they look empty, while real emoji get a
 * selector.
 */
package ctrip.android.imkit.widget.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

public class ClassicEmojiAdapter extends BaseAdapter {

    private List<ClassicEmojiItemInfo> emojicons;
    private Context mContext;

    public ClassicEmojiAdapter(Context context) {
        mContext = context;
        emojicons = new ArrayList<>();
    }

    public void updateEmojis(List<ClassicEmojiItemInfo> infos) {
        // Null or empty input is ignored and the old items stay shown; otherwise the list is
        // replaced with the input's entries and the grid is refreshed.
        if (infos != null && infos.size() > 0) {
            emojicons.clear();
            emojicons.addAll(infos);
            this.notifyDataSetChanged();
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
        // The position serves as the id; items carry no stable id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view and holder are built on every call; convertView is not reused and the holder
        // is never stored with setTag.
        ClassicEmojiViewHolder h = new ClassicEmojiViewHolder();
        convertView = LayoutInflater.from(mContext).inflate(R.layout.imkit_emoji_classic_item, null);
        h.emojiText = (IMTextView) convertView.findViewById(R.id.tv_emoji_item);
        h.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_emoji_delete);
        LogUtils.d("emoji info, position = " + position + "; info = " + emojicons.get(position).toString());
        int code = emojicons.get(position).getCode();
        // -1 marks the delete key, 0 an empty placeholder cell
        if (code == -1) {
            // Delete cell: the text is hidden and the icon shown; no background is set here, so
            // the layout's own background applies.
            h.emojiText.setVisibility(View.GONE);
            h.deleteIcon.setVisibility(View.VISIBLE);
            h.deleteIcon.setImageResource(R.drawable.imkit_common_sym_keyboard_delete);
        } else {
            h.deleteIcon.setVisibility(View.GONE);
            h.emojiText.setVisibility(View.VISIBLE);
            // Placeholders with code 0 still get their value as text; only the background differs.
            h.emojiText.setText(emojicons.get(position).getValue());
            if (code == 0) {
                convertView.setBackgroundResource(R.color.chat_color_transparent);
            } else {
                convertView.setBackgroundResource(R.drawable.imkit_emoji_item_selector);
            }
        }
        return convertView;
    }

    static class ClassicEmojiViewHolder {
        public IMTextView emojiText;
        public ImageView deleteIcon;
    }

}
