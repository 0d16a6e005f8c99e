/*
 * Linear layout that shows a list of questions by handing all row creation to a style builder
 * chosen at construction from the app type. setQaData and a builder change both rebuild. The item
 * listener is held here and pushed to the builder before each build, so it carries over to a
 * replaced builder.
 */
package ctrip.android.imkit.widget.chat.qa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import ctrip.android.imlib.sdk.implus.ai.AIQModel;
import ctrip.android.imlib.sdk.utils.APPUtil;

import java.util.List;

public class ChatQaView extends LinearLayout implements IChatQaStyle {
    private ChatAbstractQaStyleBuilder styleBuilder;
    private List<AIQModel> qaList;
    private OnItemClickedListener mListener;

    public ChatQaView(Context context) {
        super(context);
        init();
    }

    public ChatQaView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatQaView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (APPUtil.isIBUAPP()) {
            styleBuilder = new ChatIbuQaStyleBuilder();
        } else {
            styleBuilder = new ChatDefaultStyleBuilder();
        }
    }

    @Override
    public void setStyleBuilder(ChatAbstractQaStyleBuilder builder) {
        if (builder != null) {
            // A builder of the same class as the current one is ignored, so the current builder's
            // collapsed/expanded state is kept; otherwise the new builder's own flag decides the
            // layout.
            if (builder.getClass() != styleBuilder.getClass()) {
                styleBuilder = builder;
                build();
            }
        }
    }

    @Override
    public void setQaData(List<AIQModel> data) {
        qaList = data;

        build();
    }

    private void build() {
        // Null or empty data clears the rows without calling the builder.
        if (qaList == null || qaList.size() == 0) {
            removeAllViews();
            return;
        }
        if (styleBuilder != null) {
            styleBuilder.setOnItemClickedListener(mListener);
            styleBuilder.build(this, qaList);
        }

    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        mListener = listener;
        // The listener is forwarded at once, so rows already built report clicks to it.
        if (styleBuilder != null) {
            styleBuilder.setOnItemClickedListener(listener);
        }
    }

    public interface OnItemClickedListener {
        void onItemClickedListener(AIQModel model);
    }
}
