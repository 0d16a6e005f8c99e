package ctrip.android.imkit.widget.gallery;

/**
 * Screen bounds of the thumbnail that a gallery page shrinks back into when it closes. All values
 * default to 0.
 */
public class ThumbImgPosition {
    public int leftX = 0; // ImageView 距离左边的距离
    public int leftY = 0; // ImageView 距离上边的距离
    public int height = 0; // ImageView 的高度
    public int widght = 0; //ImageView 的宽度
}
