package ctrip.android.imkit.widget.dialog;

import java.io.Serializable;

/**
 * The texts and tag of a confirm dialog, built by ImkitDialogModelBuilder, and its listeners.
 * The builder is what travels in the dialog's arguments.
 */
public class ImkitDialogModel {

    public ImkitDialogModelBuilder dialogModelBuilder;
    public ImkitDialogSpaceAndCancelEvent compatibilityListener;
    private ImkitDialogEvent compatibilityPositiveListener;
    private ImkitDialogEvent compatibilityNegativeListener;

    private ImkitDialogModel(ImkitDialogModelBuilder builder) {
        this.dialogModelBuilder = builder;
    }

    public String getTag() {
        return dialogModelBuilder.tag;
    }

    public String getOldTag() {
        return dialogModelBuilder.oldTag;
    }

    public CharSequence getDialogTitle() {
        return dialogModelBuilder.dialogTitle;
    }

    public CharSequence getDialogContext() {
        return dialogModelBuilder.dialogContext;
    }

    public CharSequence getDialogSubContext() {
        return dialogModelBuilder.dialogSubContext;
    }

    public CharSequence getPostiveText() {
        return dialogModelBuilder.postiveText;
    }

    public CharSequence getNegativeText() {
        return dialogModelBuilder.negativeText;
    }

    public int getGravity() {
        return dialogModelBuilder.gravity;
    }

    public ImkitDialogEvent getCompatibilityPositiveListener() {
        return compatibilityPositiveListener;
    }

    public void setCompatibilityPositiveListener(ImkitDialogEvent listener) {
        compatibilityPositiveListener = listener;
    }

    public ImkitDialogEvent getCompatibilityNegativeListener() {
        return compatibilityNegativeListener;
    }

    public void setCompatibilityNegativeListener(ImkitDialogEvent listener) {
        compatibilityNegativeListener = listener;
    }

    public static class ImkitDialogModelBuilder implements Serializable {
        private String tag;
        private String oldTag;
        private CharSequence dialogTitle = "";
        private CharSequence dialogContext = "";
        private CharSequence dialogSubContext;
        private CharSequence postiveText = "";
        private CharSequence negativeText = "";
        // -1 keeps the layout's gravity
        private int gravity = -1;

        public ImkitDialogModelBuilder(String tag) {
            this.tag = tag;
        }

        public ImkitDialogModelBuilder setOldTag(String oldTag) {
            this.oldTag = oldTag;
            return this;
        }

        public ImkitDialogModelBuilder setDialogTitle(CharSequence title) {
            this.dialogTitle = title == null ? "" : title;
            return this;
        }

        public ImkitDialogModelBuilder setDialogContext(CharSequence content) {
            this.dialogContext = content == null ? "" : content;
            return this;
        }

        public ImkitDialogModelBuilder setDialogSubContext(CharSequence subContent) {
            this.dialogSubContext = subContent;
            return this;
        }

        public ImkitDialogModelBuilder setPostiveText(CharSequence text) {
            this.postiveText = text == null ? "" : text;
            return this;
        }

        public ImkitDialogModelBuilder setNegativeText(CharSequence text) {
            this.negativeText = text == null ? "" : text;
            return this;
        }

        public ImkitDialogModelBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public ImkitDialogModel creat() {
            return new ImkitDialogModel(this);
        }
    }
}
