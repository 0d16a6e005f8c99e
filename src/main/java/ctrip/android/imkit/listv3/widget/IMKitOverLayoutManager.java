/*
 * Stacks notification items in a RecyclerView as a pile of cards and animates changes to the pile.
 * The layout manager places every adapter item on each layout pass. The first maxCount items sit
 * in full-size rows. Each later item is shrunk, pulled up under the last full row and given the
 * bottom background, so only a sliver of it shows. FlyAnimator queues the removals and moves that
 * RecyclerView reports, then plays them in runPendingAnimations: removed cards fade out while the
 * others slide or grow into their new slots. Layout and animation share maxCount, itemHeight and
 * the hide scale and translation, so changing one affects both.
 */
package ctrip.android.imkit.listv3.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * layoutmanager for 叠加消息通知
 *
 */

public class IMKitOverLayoutManager extends FixedLinearLayoutManager {
    private RecyclerView mRecyclerView;
    private Context mContext;
    /**
     * Items at index maxCount and above form the hidden pile. As a mutable static, a new value is
     * shared by every instance and by FlyAnimator.
     */
    public static int maxCount = 2;// 最大显示数量为2， 后面的item作为缓存item

    /**
     * Scale given to hidden items, and the starting scale of the grow animation in FlyAnimator.
     */
    public static float hideViewScale = 0.9f;
    /**
     * Fraction of its own height by which a hidden item is lifted, so the other 0.12 shows below
     * the full rows.
     */
    public static float hideViewTrans = 0.88f;

    /**
     * Row pitch in pixels, card height plus margin, read once when the class loads.
     */
    public static final int itemHeight = DensityUtils.getPxForRes(R.dimen.imkit_listv3_notify_item_height) + DensityUtils.getPxForRes(R.dimen.imkit_listv3_notify_item_margin); //item高度
    /**
     * With maxCount 2 and hideViewTrans 0.88 this is 2.12 rows, e.g. 212 px for a 100 px item: two
     * full rows plus the 12 px peek of the pile. It is computed once at class load, so later
     * changes to maxCount or hideViewTrans do not update it.
     */
    public static final int rvMaxHeight = (int) ((maxCount+1 - hideViewTrans)*itemHeight); // rv中显示消息通知的最大高度

    public IMKitOverLayoutManager(Context context, RecyclerView rv) {
        super(context);
        mContext = context;
        mRecyclerView = rv;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        if (getItemCount() == 0) { // 防止数据更新时，child view没有删除的bug, 数据突变为空时
            detachAndScrapAttachedViews(recycler);
        } else if (getChildCount() == 0 && state.isPreLayout()) { // 第一次无需pre-layout
            return;
        } else {
            // Every other pass throws away the attached views and rebuilds the whole stack from
            // the adapter, replacing whatever positions the super call produced.
            detachAndScrapAttachedViews(recycler);
            layoutLocalChildren(recycler);
        }
    }

    /**
     * Adds and places a view for every adapter position, not only visible ones. It walks from last
     * to first, so lower indexes are added later and drawn over the pile behind them.
     */
    private void layoutLocalChildren(RecyclerView.Recycler recycler) {

        int end = getItemCount()-1;
        for (int i = end; i >= 0; i--) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChild(view, 0, 0); // 注意此处要measure, 否则view没在屏幕上的时候，宽，高=0
            int width = getDecoratedMeasuredWidth(view);
            int height = getDecoratedMeasuredHeight(view);

            // Full rows get scale 1 and translation 0, which also clears values left by recycling
            // or by FlyAnimator; pile items get scale 0.9 and are lifted by 88% of their height.
            boolean shouldHide = i >= maxCount;
            float scale = shouldHide ? hideViewScale : 1;
            int transY = shouldHide ? (int) -(height*hideViewTrans) : 0;

            // Offsets are capped at maxCount rows. With height 100 and maxCount 2, items 0 and 1
            // get tops 0 and 100, and items 2, 3 and on all get 200; the transY of -88 then puts
            // them at 112, so 12 px peeks out under item 1.
            int topOffset = Math.min(i, maxCount) * height;
            layoutDecorated(view, 0, topOffset, width, height + topOffset);
            view.setScaleY(scale);
            view.setScaleX(scale);
            view.setTranslationY(transY);
            // Only views that contain notify_layout get a background; the bottom drawable marks
            // cards in the pile.
            View myView = view.findViewById(R.id.notify_layout);
            if (myView != null) {
                int bgRes = shouldHide ? R.drawable.imkit_listv3_item_notify_bg_bottom : R.drawable.imkit_listv3_item_notify_bg;
                myView.setBackgroundResource(bgRes);
            }
        }
    }


    /**
     * 以下移动、删除、缩放动画处理
     */
    public static class FlyAnimator extends SimpleItemAnimator {
        /**
         * Milliseconds for every fade, slide and grow.
         */
        private static final int animationDuration = 300;

        /**
         * Filled by animateRemove and emptied by runPendingAnimations.
         */
        List<RecyclerView.ViewHolder> removeHolders = new ArrayList<>();
        /**
         * Holders whose fade is in progress; each is taken out in its fade's end listener.
         */
        List<RecyclerView.ViewHolder> removeAnimators = new ArrayList<>();
        /**
         * Holders moving into the top slot, which get a plain one-row slide.
         */
        List<RecyclerView.ViewHolder> moveHolders = new ArrayList<>();
        /**
         * Holders moving into a lower slot, grown from pile size by move(holder, true).
         */
        List<RecyclerView.ViewHolder> scaleHolders = new ArrayList<>();// 需scale的items
        /**
         * Holders whose slide or grow is running; isRunning stays true until each end listener
         * removes them.
         */
        List<RecyclerView.ViewHolder> moveAnimators = new ArrayList<>();
        private RecyclerView mRecyclerView;

        public FlyAnimator(RecyclerView rv) {
            super();
            mRecyclerView = rv;
        }


        @Override
        public boolean animateRemove(final RecyclerView.ViewHolder holder) {
            // Only queued here; the fade starts in runPendingAnimations.
            removeHolders.add(holder);
            return true;
        }

        @Override
        public boolean animateAdd(RecyclerView.ViewHolder holder) {
            // Returning false means no animation is scheduled, so added items appear at once;
            // animateChange does the same for changes.
            return false;
        }

        @Override
        public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
            // Layout has already put the view at toY, so this offset shows it at its old position
            // until the animation runs.
            holder.itemView.setTranslationY(fromY-toY);
            // With maxCount 2 the threshold is one itemHeight, so only a move into slot 0 is a
            // plain slide; a move into slot 1 or lower is treated as a card rising out of the
            // pile.
            if (toY < itemHeight * (maxCount-1)) { // 显示后面的view
                moveHolders.add(holder);
            } else {
                scaleHolders.add(holder); // 不可见view
            }
            // Returning true asks RecyclerView to call runPendingAnimations, so the queued holder
            // runs even when no removal happens in the same pass.
            return true;
        }

        @Override
        public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
            return false;
        }

        @Override
        public void runPendingAnimations() {
            // Removals start first, then slides, then grows. Each list is cleared once its holders
            // are started, so isRunning then counts only running animators.
            if (!removeHolders.isEmpty()) {
                for (RecyclerView.ViewHolder holder : removeHolders) {
                    remove(holder);
                }
                removeHolders.clear();
            }
            if (!moveHolders.isEmpty()) {
                for (RecyclerView.ViewHolder holder : moveHolders) {
                    move(holder, false);
                }
                moveHolders.clear();
            }
            if (!scaleHolders.isEmpty()) {
                for (RecyclerView.ViewHolder holder : scaleHolders) {
                    move(holder, true);
                }
                scaleHolders.clear();
            }
        }

        @Override
        public void endAnimation(RecyclerView.ViewHolder item) {

        }

        @Override
        public void endAnimations() {

        }

        @Override
        public boolean isRunning() {
            // True while anything is queued or still animating; the end listeners use it so
            // dispatchAnimationsFinished is sent only after the last animation ends.
            return !removeHolders.isEmpty() || !removeAnimators.isEmpty() || !moveHolders.isEmpty() || !moveAnimators.isEmpty() || !scaleHolders.isEmpty();
        }


        /**
         * Fades the item with a view Animation, which leaves the view's alpha property unchanged,
         * instead of animating alpha itself.
         */
        private void remove(final RecyclerView.ViewHolder holder) {
            removeAnimators.add(holder);

            // 移除动效
            AlphaAnimation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(animationDuration);
            animation.setAnimationListener(new AlphaAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    dispatchRemoveStarting(holder);
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Taken out before isRunning is asked, so this holder no longer counts as
                    // running.
                    removeAnimators.remove(holder);
                    dispatchRemoveFinished(holder);
                    if (!isRunning()) {
                        dispatchAnimationsFinished();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            holder.itemView.startAnimation(animation);
        }

        /**
         * Animates a queued move back to zero translation; isScale picks the grow out of the pile
         * over a plain one-row slide.
         */
        private void move(final RecyclerView.ViewHolder holder, boolean isScale) {
            moveAnimators.add(holder);
            AnimatorSet animatorSet = new AnimatorSet();
            // The grow starts at scale 0.9 and 12% of the height lower, e.g. 12 px for a 100 px
            // card, replacing the fromY - toY offset set in animateMove.
            if (isScale) { // 缩放动效
                // Centre pivots make the scale shrink the card evenly on both sides.
                holder.itemView.setPivotX(holder.itemView.getWidth()/2);
                holder.itemView.setPivotY(holder.itemView.getHeight()/2);
                // 动效的顺序是缩放和移动同时进行
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(holder.itemView, "scaleX", hideViewScale, 1f).setDuration(animationDuration),
                        ObjectAnimator.ofFloat(holder.itemView, "scaleY", hideViewScale, 1f).setDuration(animationDuration),
                        ObjectAnimator.ofFloat(holder.itemView, "translationY", (int) (holder.itemView.getHeight()*(1-hideViewTrans)), 0f).setDuration(animationDuration)
                );
            } else {
                // A slide starts one row lower, at measured height plus top margin, e.g. 100 + 8 =
                // 108 px, which also replaces the offset from animateMove.
                int height = holder.itemView.getMeasuredHeight();
                int topMargin = ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).topMargin;
                height = height + topMargin;
                animatorSet.play(
                        ObjectAnimator.ofFloat(holder.itemView, "translationY", height, 0)
                                .setDuration(animationDuration)
                );
            }

            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    dispatchMoveStarting(holder);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    dispatchMoveFinished(holder);
                    // The finished holder leaves moveAnimators before isRunning is checked.
                    moveAnimators.remove(holder);
                    if (!isRunning()) {
                        dispatchAnimationsFinished();
                    }
                }
            });
            animatorSet.start();
        }

    }
}
