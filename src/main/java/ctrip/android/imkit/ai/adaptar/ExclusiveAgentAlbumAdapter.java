/*
 * Shows a list of image URLs as square, center-cropped tiles sized for three per row. Every tile
 * reports its tap through one ItemClickListener that carries no position. setData replaces the
 * list and refreshes, and getView builds a new ImageView on each call and binds it through
 * AlbumImageViewHolder.
 */
package ctrip.android.imkit.ai.adaptar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class ExclusiveAgentAlbumAdapter extends BaseAdapter {
    private Context context;
    private List<String> images;
    private int itemHeight;
    private ItemClickListener itemClickListener;
    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }
    public ExclusiveAgentAlbumAdapter(Context context) {
        this.context = context;
        // 计算每个图片的高度，每个图片宽度为（屏幕宽度-2dp*5）/3
        int itemWidth = (DensityUtils.getScreenWidth() - DensityUtils.dp2px(context, 2) * 5) / 3;
        // Height equals width, so tiles are square.
        itemHeight = itemWidth;
    }

    public void setData(List<String> data) {
        // A null list becomes an empty one, so getCount and getView see a non-null list after any
        // setData call.
        images = (data == null) ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 创建 ImageView 对象并设置其布局参数
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                itemHeight
        ));
        AlbumImageViewHolder imageViewHolder = new AlbumImageViewHolder(imageView);
        imageViewHolder.bind(itemClickListener, images.get(position));
        return imageView;
    }

    static class AlbumImageViewHolder {
        private ImageView imageView;

        public AlbumImageViewHolder(View itemView) {
            this.imageView = (ImageView) itemView;
            this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        /**
         * The tap tells the listener nothing about which image was chosen.
         */
        public void bind(ItemClickListener listener, String url) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick();
                    }
                }
            });
            IMImageLoaderUtil.displayCommonImg(url, imageView);
        }
    }

    public interface ItemClickListener {
        void onClick();
    }
}
