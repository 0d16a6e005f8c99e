/*
 * Shows a horizontal popup of message actions above an anchor view, six per page, with previous
 * and next arrow buttons when the list runs over. showOperationWindowH stores the anchor, list and
 * listener, inflates the row and draws page 1. showItemPage rebuilds the row for a page and
 * measures it. It then either opens a new PopupWindow or moves the one already showing, and
 * scrolls the pointer arrow to the anchor's center. Tapping an arrow changes currentPage and
 * redraws; tapping an action dismisses the window and hands the action to the listener.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager.PopActions;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class IMMsgPopupManager {
    /**
     * Actions per page; a longer list gets previous and next arrows.
     */
    private static final int PAGE_LIMIT = 6; // 每页最多状态

    private Context mContext;
    private View mAnchorView;
    private List<PopActions> popActionsList;
    private PopClickListener mListener;

    //展示
    private LinearLayout popLLView;//用于讲所有的pop组合
    private LinearLayout popupWindowViewH;//popupWindow横向
    private PopupWindow popupWindow; //popupWindow横向
    /**
     * Pointer under the row, scrolled sideways so it stays under the anchor's center.
     */
    private View arrow;

    //分页
    private boolean hasNextPage = false;
    private boolean hasLastPage = false;
    /**
     * One-based page index, reset to 1 for each new menu and changed by the arrow and item click
     * handlers.
     */
    private int currentPage = 1;

    public interface PopClickListener {
        void onClick(View view, PopActions tag);
    }

    public void showOperationWindowH(View anchor, List<PopActions> operations, PopClickListener listener) {
        if (anchor == null || anchor.getContext() == null) {
            return;
        }
        mContext = anchor.getContext();
        mAnchorView = anchor;
        mListener = listener;
        // The anchor and listener are already stored, but an empty list returns before any view is
        // inflated or window shown.
        if (operations == null || operations.size() == 0) {
            return;
        }
        popActionsList = operations;
        currentPage = 1;
        popLLView = (LinearLayout) View.inflate(mContext, R.layout.chat_message_operation_horizontal, null);
        popupWindowViewH = (LinearLayout) popLLView.findViewById(R.id.operation_layout);
        arrow = popLLView.findViewById(R.id.operation_arrow);
        showItemPage(currentPage);
    }

    private void showItemPage(int page) {
        // Pages past the end return silently; with 14 actions page 3 starts at index 12 and is
        // drawn, while page 4 would start at 18 and is rejected.
        if (page <= 0 || mContext == null || mAnchorView == null || Utils.emptyList(popActionsList) || popActionsList.size() <= (page - 1) * PAGE_LIMIT) {
            return;
        }

        // Page 3 of 14 actions is subList(12, 14), two items; hasLastPage is true and hasNextPage
        // is 14 > 18, false.
        List<PopActions> operationsTemp = popActionsList.subList((page - 1) * PAGE_LIMIT, Math.min(page * PAGE_LIMIT, popActionsList.size()));

        hasLastPage = page > 1;
        hasNextPage = popActionsList.size() > page * PAGE_LIMIT;
        // 初始化popupWindow视图
        popupWindowViewH.removeAllViews();
        // 返回
        if (hasLastPage) {
            PopActions operationTemp = PopActions.LAST;
            // This local arrow is the paging button and hides the arrow field, which is the
            // pointer moved at the end.
            TextView arrow = generateArrowH(operationTemp);
            popupWindowViewH.addView(arrow);
            popupWindowViewH.addView(generateDivider(operationTemp));
        }
        // 状态
        for (int i = 0; i < operationsTemp.size() && i < PAGE_LIMIT; i++) {
            PopActions operationTemp = operationsTemp.get(i);
            if (operationTemp != null) {
                IMTextView valueText = generateItemH(operationTemp);
                popupWindowViewH.addView(valueText);
                //添加状态分隔
                if (operationsTemp.size() > 1 && i <= operationsTemp.size() - 2) {
                    popupWindowViewH.addView(generateDivider(operationTemp));
                }
            }
        }
        // 下页
        if (hasNextPage) {
            PopActions operationTemp = PopActions.NEXT;
            popupWindowViewH.addView(generateDivider(operationTemp));
            TextView arrow = generateArrowH(operationTemp);
            popupWindowViewH.addView(arrow);
        }

        // Unspecified specs give the row's natural size, used as the window size and for centering
        // over the anchor.
        popLLView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int measuredW = popLLView.getMeasuredWidth();
        int measuredH = popLLView.getMeasuredHeight();
        int[] location = new int[2];
        mAnchorView.getLocationOnScreen(location);
        // A window that is not showing is created and placed with screen coordinates; one already
        // showing is resized and moved in place when paging.
        if (popupWindow == null || !popupWindow.isShowing()) {//初始化
            popupWindow = new PopupWindow(popLLView, measuredW, measuredH);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(false);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // y is the anchor top minus popup height and 5 px, clamped so the popup's bottom stays
            // at or below status bar plus 50 dp; e.g. status bar 60, 50 dp = 150, height 100 gives
            // maxH 110, and an anchor at 150 gives 45, raised to 110.
            int maxH = DensityUtils.getStatusBarHeight(mContext) + (DensityUtils.dp2px(mContext, 50) - measuredH);
            int y = location[1] - measuredH - 5;
            y = Math.max(maxH, y);
            popupWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY, location[0] + (mAnchorView.getWidth() - measuredW) / 2, y);
        } else { //更新
            // Offsets here are relative to the anchor, not the screen; subtracting measuredH and
            // the anchor height lifts the popup above the anchor, and y pushes it down by however
            // far the anchor top sits inside the status bar plus 50 dp band.
            int maxH = DensityUtils.getStatusBarHeight(mContext) + DensityUtils.dp2px(mContext, 50);
            int y = location[1] > maxH ? 0 : maxH - location[1];
            popupWindow.update(mAnchorView, (mAnchorView.getWidth() - measuredW) / 2, y - measuredH - mAnchorView.getHeight(), measuredW, measuredH);
        }

        // 箭头移动
        int center = location[0] + mAnchorView.getWidth() / 2;
        if (measuredW / 2 > center) {
            arrow.scrollTo(measuredW / 2 - center, 0);
        } else if (measuredW / 2 > DensityUtils.getScreenWidth() - center) {
            arrow.scrollTo(-measuredW / 2 + DensityUtils.getScreenWidth() - center, 0);
        } else {
            arrow.scrollTo(0, 0);
        }
    }

    /**
     * 生成单个横向Item View
     */
    private IMTextView generateItemH(final PopActions action) {
        IMTextView view = new IMTextView(mContext);
        int padding = DensityUtils.dp2px(mContext, 5);
        view.setPadding(padding, padding, padding, padding);
        view.setText(action.getActionName());
        view.setTextColor(0xffffffff);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item handlers also page for LAST and NEXT; any other action closes the window
                // before notifying the listener.
                if (action == PopActions.LAST) {
                    currentPage--;
                    showItemPage(currentPage);
                } else if (action == PopActions.NEXT) {
                    currentPage++;
                    showItemPage(currentPage);
                } else {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                    if (mListener != null) {
                        mListener.onClick(v, action);
                    }
                }
            }
        });
        return view;
    }

    private TextView generateArrowH(final PopActions action) {
        IMKitFontView view = new IMKitFontView(mContext);
        view.setIncludeFontPadding(false);
        view.setText(action.getActionName());
        view.setTextColor(0xddffffff);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arrow buttons only change the page and never reach the listener.
                if (action == PopActions.LAST) {
                    currentPage--;
                    showItemPage(currentPage);
                } else if (action == PopActions.NEXT) {
                    currentPage++;
                    showItemPage(currentPage);
                }
            }
        });
        return view;
    }

    /**
     * 生成横向分割View
     */
    private View generateDivider(PopActions operation) {
        View view = new View(mContext);
        int margin5 = DensityUtils.dp2px(mContext, 5);
        // A 1 px line as tall as the row, with 5 dp on each side.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
        lineParams.setMargins(margin5, 0, margin5, 0);
        view.setLayoutParams(lineParams);
        view.setBackgroundColor(0x80ffffff);
        return view;
    }

    public void dismissCurrent() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }
}
