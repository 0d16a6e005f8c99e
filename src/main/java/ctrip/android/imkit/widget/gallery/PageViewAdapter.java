/*
 * Supplies a ViewPager with one zoomable photo page per ImageItem. Each page shows the small URL
 * first when one exists and then the large one, and a long-press save menu is armed once a
 * drawable has loaded. A tap on any page logs an exit event and notifies the GalleryGoneListener.
 * It then animates the page toward the thumbnail rectangle for the current index, or uses a
 * generic shrink and fade, and finally hides viewPage and resets it to opaque black. mPosition,
 * set from outside through setmPosition, is the index that tap logging, thumbnail lookup and
 * saving all use. setPrimaryItem records which page view is showing.
 */
package ctrip.android.imkit.widget.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import ctrip.android.imbridge.callback.CTIMDrawableLoadCallback;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatImageManager;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.widget.ActionSheet;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.StringResUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PageViewAdapter extends PagerAdapter {

    /**
     * Public and replaced wholesale by setData; mPosition and getPosition both index into it.
     */
    public List<ImageItem> arrayList;
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * Current index supplied by the caller. It is reported 1-based as slidepages, and it selects
     * both the thumbnail rectangle and the item to save.
     */
    private int mPosition;
    private ActionSheet mActionSheet;
    private View mCurrentView;
    private GalleryView.GalleryGoneListener listener;
    /**
     * Outer container whose background, alpha and visibility the dismiss animation changes and
     * then restores.
     */
    private View viewPage;
    /**
     * When true, getCount reports Integer.MAX_VALUE and getPosition wraps pager positions modulo
     * the list size.
     */
    private boolean isInfiniteLoop = false; //无限轮播

    private GalleryView.GalleryOption galleryOption;

    /**
     * With this constructor galleryOption and listener stay null. Taps therefore use the generic
     * animation, log no BU, and notify nobody.
     */
    public PageViewAdapter(Activity activity, List<ImageItem> imgIdArray, View viewPage) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.arrayList = imgIdArray;
        this.viewPage = viewPage;
    }

    public PageViewAdapter(Activity activity, List<ImageItem> imgIdArray, View viewPage,
                           GalleryView.GalleryOption option, GalleryView.GalleryGoneListener listener) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.arrayList = imgIdArray;
        this.viewPage = viewPage;
        this.listener = listener;
        this.galleryOption = option;
    }

    public void setmPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return isInfiniteLoop ? Integer.MAX_VALUE : arrayList.size();
    }

    //更新数据源
    public void setData(ArrayList<ImageItem> arrayList) {
        // Keeps the caller's list rather than a copy. Pages already built stay as they are,
        // because PagerAdapter's default getItemPosition reports them unchanged; only positions
        // instantiated later read the new list.
        this.arrayList = arrayList;
        this.notifyDataSetChanged();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls this as the current page settles, so getPrimaryItem returns the view
        // most recently made primary.
        mCurrentView = (View) object;
    }

    public View getPrimaryItem() {
        return mCurrentView;
    }

    private int getPosition(int position) {
        // Example in loop mode: list size 5, isAddPosition 3, pager position 4 gives (4+3)%5 = 2.
        // An empty list makes the modulo throw ArithmeticException.
        return isInfiniteLoop ? (position + isAddPosition) % this.arrayList.size() : position;
    }

    private int isAddPosition;

    // 累加无限轮播的位置偏移
    public void setIsAddPosition(int position) {
        // Adds to the stored offset instead of replacing it, so calls with 2 and then 3 leave an
        // offset of 5.
        isAddPosition = isAddPosition + position;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final View view;
        // attachToRoot is false because the page is added to the container explicitly just before
        // instantiateItem returns.
        view = inflater.inflate(R.layout.imkit_item_pager_image_pure, container, false);
        //initView
        final PhotoView photoView = (PhotoView) view.findViewById(R.id.page_image);
        photoView.setBackgroundColor(Color.parseColor("#00000000"));

        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                HashMap<String, Object> param = new HashMap<String, Object>();
                if (galleryOption != null) param.put("BU", galleryOption.buName);
                // mPosition is zero-based, so the first image logs slidepages = 1.
                param.put("slidepages", mPosition + 1);
                IMActionLogUtil.logCode("c_saleflight_exit", param);
                AnimatorSet animatorSet = new AnimatorSet();
                if (galleryOption != null && galleryOption.positionList != null) {

                    // An index past the thumbnail list falls back to the first thumbnail: with 4
                    // rectangles and mPosition 6, the first rectangle is used. This writes 0 back
                    // into mPosition, so a later save also targets item 0.
                    if (mPosition >= galleryOption.positionList.size()) {
                        mPosition = 0;
                    }

                    ThumbImgPosition position = galleryOption.positionList.get(mPosition);

                    // Both backgrounds go transparent so the shrinking page shows what lies
                    // beneath instead of a black backdrop.
                    view.setBackgroundColor(Color.parseColor("#00ffffff"));
                    viewPage.setBackgroundColor(Color.parseColor("#00ffffff"));

                    animatorSet = getAnimatorSet(position, view);

                } else {
                    // View.X and View.Y are absolute pixel positions. The page therefore slides to
                    // roughly the container's top-left corner while scaling to 30%, and viewPage
                    // fades out.
                    animatorSet.play(ObjectAnimator.ofFloat(view, View.X, 1f, 0.3f))
                            .with(ObjectAnimator.ofFloat(view, View.Y, 1f, 0.3f))
                            .with(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.3f))
                            .with(ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.3f))
                            .with(ObjectAnimator.ofFloat(viewPage, View.ALPHA, 1f, 0.0f));
                }
                animatorSet.setDuration(300);
                animatorSet.setInterpolator(new DecelerateInterpolator());
                // The listener is called before the animation starts, not when it ends.
                if (listener != null) {
                    listener.onGalleryGone();
                }
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // End and cancel apply the same reset. viewPage may have been faded to
                        // alpha 0 or made transparent, so it must be restored to visible-ready
                        // black at full alpha before the gallery is shown again.
                        viewPage.setVisibility(View.GONE);
                        viewPage.setBackgroundColor(Color.parseColor("#000000"));
                        viewPage.setAlpha(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        viewPage.setVisibility(View.GONE);
                        viewPage.setBackgroundColor(Color.parseColor("#000000"));
                        viewPage.setAlpha(1);
                    }
                });
                animatorSet.start();
            }
        });

        // A minimum scale of 1 stops the user from pinching the photo smaller than its fitted
        // size.
        photoView.setMinimumScale(1);

        final ProgressBar bar = (ProgressBar) view.findViewById(R.id.page_loading);
        // Maps the pager position to a list index, which differs from position only in loop mode.
        ImageItem imageItem = this.arrayList.get(getPosition(position));
        LogUtil.d("gallery_log", "position = " + getPosition(position) + ", url = " + imageItem.largeUrl);
        final String url;
        String smallUrl = imageItem.smallUrl;
        // With a small URL, the thumbnail appears at once and the large image replaces it; the
        // progress bar is never shown in this branch. Only a completed large load installs the
        // long-press menu, and it is installed through ThreadUtils.runOnUiThread.
        if (!TextUtils.isEmpty(smallUrl)) {
            IMImageLoaderUtil.displayCommonImg(smallUrl, photoView, null);
            url = imageItem.largeUrl;
            IMImageLoaderUtil.displayCommonImg(url, photoView, new CTIMDrawableLoadCallback() {
                @Override
                public void onLoadingStarted(String s, ImageView imageView) {

                }

                @Override
                public void onLoadingFailed(String s, ImageView imageView, Throwable throwable) {

                }

                @Override
                public void onLoadingComplete(String s, final ImageView imageView, final Drawable drawable) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setOnLongClickListener(photoView, drawable);
                        }
                    },500);
                }
            });
        } else {
            // Without a small URL, the progress bar covers the load and is hidden on both failure
            // and completion. The long-press menu is set only on completion.
            IMImageLoaderUtil.displayCommonImg(imageItem.largeUrl, photoView, new CTIMDrawableLoadCallback() {
                @Override
                public void onLoadingStarted(String s, ImageView imageView) {
                    bar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, ImageView imageView, Throwable throwable) {
                    bar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String s, final ImageView imageView, final Drawable drawable) {
                    bar.setVisibility(View.GONE);
                    setOnLongClickListener(photoView, drawable);
                }
            });
        }

        container.addView(view, 0);
        return view;
    }

    /**
     * Each long press builds a new ActionSheet, replacing mActionSheet. A null drawable returns
     * false, so the press is not consumed. The sheet opens only while mPosition is a valid list
     * index.
     */
    public void setOnLongClickListener(final PhotoView photo, final Drawable drawable) {
        photo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                long start = System.currentTimeMillis();
                if (drawable == null){
                    return false;
                }
                LogUtil.d("pageViewAdapter","qr cost time = " + (System.currentTimeMillis()-start));
                if (mPosition < arrayList.size()) {
                    mActionSheet = new ActionSheet(activity);
                    mActionSheet.addMenuItem(StringResUtil.getString2(R.string.imkit_chat_save_image));
                    mActionSheet.setCancelable(true);
                    mActionSheet.setCanceledOnTouchOutside(true);
                    mActionSheet.setMenuListener(new ActionSheet.MenuListener() {
                        @Override
                        public void onItemSelected(int position, String label) {
                            // Index 0 is the sheet's only menu entry, the save-image label.
                            switch (position) {
                                case 0:
                                    mActionSheet.dismiss();
                                    // Saves the item at mPosition, the caller-set current index,
                                    // rather than the item bound to this particular page.
                                    ChatImageManager.savePhotoAction(activity, arrayList.get(mPosition));
                                    HashMap<String, Object> param = new HashMap<String, Object>();
                                    // BU is logged here only when non-empty. The tap handler adds
                                    // it whenever galleryOption exists.
                                    if (galleryOption != null && !TextUtils.isEmpty(galleryOption.buName))
                                        param.put("BU", galleryOption.buName);
                                    IMActionLogUtil.logCode("c_image_view_download",param);
                                    break;
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    mActionSheet.show();
                }
                return true;
            }
        });
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so equality of the two
        // identifies the page.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null and restoring nothing means no adapter state survives a pager save and
        // restore.
        return null;
    }

    /**
     * Builds the dismiss animation from the page's centre toward the thumbnail's centre. Example:
     * a page at (0,0) sized 1080x1920 has centre (540,960); a thumbnail at (100,300) sized 200x200
     * has centre (200,400). The page translates by (-340,-560) while scaling to 0 and fading. A
     * null rectangle, or one lying wholly left of or above the origin, gets a shrink to 30% with
     * fade instead.
     */
    public AnimatorSet getAnimatorSet(ThumbImgPosition position, View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        Point viewDataPoint = new Point();
        Point thumbDataPoint = new Point();
        if (position != null) {
            if (((float) position.widght / view.getWidth()) < ((float) position.height / view.getHeight())) {
            }
            // Integer division halves the sizes, so odd widths or heights lose half a pixel in the
            // centre.
            viewDataPoint.set((int) (view.getX() + view.getWidth() / 2), (int) (view.getY() + view.getHeight() / 2));
            thumbDataPoint.set(position.leftX + position.widght / 2, position.leftY + position.height / 2);
            // A rectangle counts as off-screen when both edges on an axis are at or below 0. For
            // example, leftX -50 with width 40 ends at -10.
            if ((position.leftX <= 0 && (position.leftX + position.widght) <= 0) ||
                    (position.leftY <= 0 && (position.leftY + position.height) <= 0)) {
                animatorSet.play(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.3f))
                        .with(ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.3f))
                        .with(ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.0f));
            } else {
                animatorSet.play(ObjectAnimator.ofFloat(view, "translationX", thumbDataPoint.x - viewDataPoint.x))
                        .with(ObjectAnimator.ofFloat(view, "translationY", thumbDataPoint.y - viewDataPoint.y))
                        .with(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0f))
                        .with(ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0f))
                        .with(ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.0f));
            }
        } else {
            animatorSet.play(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.3f))
                    .with(ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.3f))
                    .with(ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.0f));
        }
        return animatorSet;
    }
}
