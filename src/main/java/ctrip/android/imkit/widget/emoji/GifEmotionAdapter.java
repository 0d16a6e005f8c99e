/*
 * Backs a GridView page of GIF emotions. updateEmojis copies the given list into the adapter's own
 * list and refreshes the grid. getView inflates or reuses a cell, sets the description text and
 * asks the shared EmotionDownloader to load the cover into the image view.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for one page of GIF emotions: each cell shows the cover and the description.
 */
public class GifEmotionAdapter extends BaseAdapter {
    private final Context context;
    private final List<GifEmotionItemInfo> emotions = new ArrayList<>();

    public GifEmotionAdapter(Context context) {
        this.context = context;
    }

    public void updateEmojis(List<GifEmotionItemInfo> infos) {
        // A null or empty list is ignored, so the page keeps the emotions it already had rather
        // than going blank.
        if (infos != null && infos.size() > 0) {
            emotions.clear();
            emotions.addAll(infos);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return emotions.size();
    }

    @Override
    public Object getItem(int position) {
        return emotions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused as they are; with no holder kept, both child views are looked
        // up again on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.imkit_emoji_gif_item, parent, false);
        }
        GifEmotionItemInfo info = emotions.get(position);
        ImageView cover = convertView.findViewById(R.id.iv_emoji_gif);
        TextView des = convertView.findViewById(R.id.tv_emoji_gif_des);
        des.setText(info.getDes());
        EmotionDownloader.getInstance().loadEmotionCover(cover, info);
        return convertView;
    }
}
