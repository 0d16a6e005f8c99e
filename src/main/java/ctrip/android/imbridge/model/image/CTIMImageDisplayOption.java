/*
 * Bundles the settings for showing one image in one ImageView. The URL and target view are fixed
 * at construction through private setters. The image type, display shape, placeholder resources,
 * border and loading-status flag can be changed afterwards through public setters. Until changed,
 * the type is COMMON, the display is ORIGIN, there is no border and the loading status is on. A
 * consumer reads the values back through the getters.
 */
package ctrip.android.imbridge.model.image;

import android.widget.ImageView;

public class CTIMImageDisplayOption {
    /**
     * 图片类型
     */
    private ImageType imageType = ImageType.COMMON;
    /**
     * 显示类型，如正常的、圆角的等
     */
    private DisplayType displayType = DisplayType.ORIGIN;
    /**
     * 加载图片失败时的展位图
     */
    private int failResId = -1;
    /**
     * 加载图片时展示的图片
     */
    private int loadingResId = -1;

    /**
     * Border width and color both start at 0, and the setters accept any int without range checks.
     */
    private int borderWidth = 0;
    private int borderColor = 0;
    private String imageUrl;
    private ImageView imageView;
    /**
     * Starts as true, so the loading status is requested unless a caller turns it off.
     */
    private boolean needLoadingStatus = true;

    /**
     * Both arguments are stored as given, with no null checks, and cannot be replaced later
     * because their setters are private.
     */
    public CTIMImageDisplayOption(String imageUrl, ImageView imageView) {
        setImageUrl(imageUrl);
        setImageView(imageView);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    private void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public ImageView getImageView() {
        return imageView;
    }

    private void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public void setImageType(ImageType imageType) {
        this.imageType = imageType;
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public int getFailResId() {
        return failResId;
    }

    public void setFailResId(int failResId) {
        this.failResId = failResId;
    }

    public int getLoadingResId() {
        return loadingResId;
    }

    public void setLoadingResId(int loadingResId) {
        this.loadingResId = loadingResId;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public boolean isNeedLoadingStatus() {
        return needLoadingStatus;
    }

    public void setNeedLoadingStatus(boolean needLoadingStatus) {
        this.needLoadingStatus = needLoadingStatus;
    }
}
