/*
 * Wraps a Serializable builder holding the dialog's texts, tag and gravity, and keeps the
 * listeners as plain fields of the model. The text, tag and gravity getters read straight through
 * to the builder, so they need a non-null dialogModelBuilder and show whatever the builder holds
 * at call time.
 */
package ctrip.android.imkit.widget.dialog;

import java.io.Serializable;

/**
 * The texts and tag of a confirm dialog, held by ImkitDialogModelBuilder, and its listeners.
 * The builder is what travels in the dialog's arguments.
 */
public class ImkitDialogModel {

    public ImkitDialogModelBuilder dialogModelBuilder;
    /**
     * These listeners are not fields of the builder, so they are not carried when the builder is
     * serialized; they must be set on the model itself.
     */
    public ImkitDialogSpaceAndCancelEvent compatibilityListener;
    public ImkitDialogEvent compatibilityPositiveListener;
    public ImkitDialogEvent compatibilityNegativeListener;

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

    public ImkitDialogEvent getCompatibilityNegativeListener() {
        return compatibilityNegativeListener;
    }

    public static class ImkitDialogModelBuilder implements Serializable {
        private String tag;
        private String oldTag;
        /**
         * Texts default to empty strings, so a dialog gets blanks rather than null, except
         * dialogSubContext, which stays null until set.
         */
        private CharSequence dialogTitle = "";
        private CharSequence dialogContext = "";
        private CharSequence dialogSubContext;
        private CharSequence postiveText = "";
        private CharSequence negativeText = "";
        // -1 keeps the layout's gravity
        private int gravity = -1;

        /**
         * Each call makes a new model sharing this same builder instance.
         */
        public ImkitDialogModel creat() {
            return new ImkitDialogModel(this);
        }
    }
}
