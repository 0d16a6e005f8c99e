/*
 * Bottom-styled dialog listing a caller-supplied list of actions. onCreate inflates the layout and
 * binds an ActionAdapter whose row clicks go through a wrapping listener. That listener passes the
 * chosen Action to the caller's listener, if there is one, and then dismisses the dialog. The list
 * is kept by reference, so changes the caller makes before the dialog is created show up in it.
 */
package ctrip.android.imkit.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import ctrip.android.imkit.R;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class IMKitMultiActionDialog extends Dialog {
    private List<Action> dataList;
    private Context context;
    private ListView vActionList;
    private ActionAdapter actionAdapter;
    private ActionClickListener listener;

    public IMKitMultiActionDialog(@NonNull Context context, List<Action> dataList, ActionClickListener listener) {
        super(context, R.style.imkitBottomDialog);
        this.context = context;
        this.dataList = dataList;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imkit_dialog_multi_action);
        vActionList = findViewById(R.id.action_list);
        // The wrapper dismisses the dialog after every row click, even when the caller passed no
        // listener.
        actionAdapter = new ActionAdapter(context, dataList, new ActionClickListener() {
            @Override
            public void onClick(Action action) {
                if (listener != null) {
                    listener.onClick(action);
                }
                IMKitMultiActionDialog.this.dismiss();
            }
        });
        vActionList.setAdapter(actionAdapter);
        actionAdapter.notifyDataSetChanged();
    }

    public static class ActionAdapter extends BaseAdapter {
        private List<Action> dataList;
        private Context context;
        private ActionClickListener listener;

        public ActionAdapter(Context context, List<Action> dataList, ActionClickListener listener) {
            this.context = context;
            this.dataList = dataList;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list view never asks getView for a row from a
            // null list.
            return dataList == null ? 0 : dataList.size();
        }

        @Override
        public Action getItem(int position) {
            return dataList == null ? null : dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Action action = getItem(position);
            // A fresh row is inflated for each position and convertView is not reused, so each row
            // gets its own click listener bound to its final Action.
            convertView = LayoutInflater.from(context).inflate(R.layout.imkit_dialog_multi_action_item, parent, false);
            IMTextView actionName = convertView.findViewById(R.id.action_name);
            actionName.setText(action.actionName);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(action);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Plain holder: actionName is the row label, and actionType is not read in this dialog but
     * reaches the listener unchanged.
     */
    public static class Action {
        public String actionName;
        public ActionType actionType;
    }

    public interface ActionClickListener {
        void onClick(Action action);
    }

    public enum ActionType {
        TOP, CANCEL_TOP, DELETE
    }
}
