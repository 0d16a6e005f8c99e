/*
 * Shows a popup of actions for one chat list item and carries them out. showOperationWindow builds
 * one text item per operation: pin or unpin depending on the model's current state, then delete.
 * It sizes the popup to its measured content and places it at the item, moving it above when near
 * the bottom. A click dismisses the popup, logs the action, and then either updates the pin state
 * or routes the delete by conversation type to the presenter. The shared instance holds only the
 * latest popup, which is the one a click dismisses.
 */
package ctrip.android.imkit.listv3;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import ctrip.android.imkit.R;
import ctrip.android.imkit.listv3.msglist.ChatListItemViewBinder;
import ctrip.android.imkit.messagecenter.v3.MessageCenterManagerV3;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

public class ListOperationManager {
    private PopupWindow popupWindow;

    private static ListOperationManager instance;

    /**
     * Created on first call and reused afterwards, so popupWindow and popupWindowView refer to the
     * most recent show.
     */
    public static ListOperationManager instance() {
        if (instance == null) {
            synchronized (ListOperationManager.class) {
                instance = new ListOperationManager();
            }
        }
        return instance;
    }

    private LinearLayout popupWindowView;

    public void showOperationWindow(final View view, final ChatListModel model, IChatListPresenterV3 presenter) {
        if (view == null || view.getContext() == null || model == null)
            return;
        Context context = view.getContext();
        final View popcontentView = View.inflate(context, R.layout.imkit_listv3_chat_operation, null);
        popupWindowView = (LinearLayout) popcontentView.findViewById(R.id.ll_msg_operation);
        List<Operation> operations = new ArrayList<>();
        // The list always has exactly two entries: the pin toggle matching the model's state, then
        // delete.
        operations.add(model.isTop() ? Operation.TOP_RESET : Operation.TOP);
        operations.add(Operation.DELETE);
        for (int i = 0; i < operations.size(); i++) {
            popupWindowView.addView(generateItem(context, view, model, operations.get(i), presenter));
        }

        // 动态测量popupWindow高宽度
        popcontentView.measure(0, 0);
        popupWindow = new PopupWindow(popcontentView, popcontentView.getMeasuredWidth(), popcontentView
            .getMeasuredHeight());
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Centres across the item's width only, e.g. a 1080px item and a 300px popup give x = 390.
        int x = (view.getWidth() - popupWindow.getWidth()) / 2;
        int y = location[1] + view.getHeight() / 2;
        // Flips the popup above the middle when it would end near the bottom, e.g. content height
        // 2000, popup 300, 50dp = 150px: the threshold is 1550, so y = 1600 becomes 1300.
        if (y > DensityUtils.getContentHeight() - popupWindow.getHeight() - DensityUtils.dp2px(50)) {
            y = y - popupWindow.getHeight();
        }
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
    }

    private IMTextView generateItem(Context context, final View view, final ChatListModel model,
                                    final Operation operation, final IChatListPresenterV3 presenter) {

        IMTextView itemView = new IMTextView(context);
        int topBottomPadding = DensityUtils.dp2px(15);
        int leftPadding = DensityUtils.dp2px(20);
        int rightPadding = DensityUtils.dp2px(20);
        itemView.setMinWidth(DensityUtils.dp2px(110));
        itemView.setPadding(leftPadding, topBottomPadding, rightPadding, topBottomPadding);
        itemView.setText(operation.getName());
        itemView.setTextColor(context.getResources().getColor(R.color.imkit_new_main_text));
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (operation == null) {
                    return;
                }

                // Dismisses first so the popup is gone before any delete dialog or list refresh.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }

                switch (operation) {
                    case TOP:
                        ChatListItemViewBinder.logCovClick("c_msglist_settop", model);
                        topConversation(model.getType(), model.getPartnerId(), true, presenter);
                        break;
                    case TOP_RESET:
                        ChatListItemViewBinder.logCovClick("c_msglist_settop", model);
                        topConversation(model.getType(), model.getPartnerId(), false, presenter);
                        break;
                    case DELETE:
                        ChatListItemViewBinder.logCovClick("c_msglist_delete", model);
                        // Message-centre entries are removed through deleteMessageInfo; all other
                        // types go through deleteChat.
                        if ("message_center".equalsIgnoreCase(model.getType())) {
                            presenter.deleteMessageInfo(view, model);
                        } else {
                            presenter.deleteChat(view, model);
                        }
                        break;
                    default:
                        break;

                }
            }
        });
        return itemView;
    }

    /**
     * Message-centre items are pinned through MessageCenterManagerV3. Other conversations store a
     * top time in the database: current millis when pinning and null when unpinning. The presenter
     * is told in both branches.
     */
    private void topConversation(String type, String parterId, boolean isTopped, IChatListPresenterV3 presenter) {
        if (TextUtils.equals(type, "message_center")) {
            MessageCenterManagerV3.notifyTopChanged(parterId, isTopped);
            presenter.topConversationChange(parterId, isTopped);
        } else {
            String topTime = isTopped ? String.valueOf(System.currentTimeMillis()) : null;
            CTChatConversationDbStore.instance().updateTopTimeForConversationId(parterId, topTime);
            presenter.topConversationChange(parterId, isTopped);
        }
    }

    /**
     * Each constant carries the label text shown on its popup item.
     */
    public enum Operation {
        TOP("置顶"),
        TOP_RESET("取消置顶"),
        DELETE("删除");

        String name;

        public String getName() {
            return name;
        }

        Operation(String name) {
            this.name = name;
        }
    }
}
