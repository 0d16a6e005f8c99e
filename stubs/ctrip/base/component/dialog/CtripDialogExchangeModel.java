/* Stand-in for the host app's ctrip.base.component.dialog.CtripDialogExchangeModel (not part of this module): what a host dialog shows (type, tag, title, text, button labels, whether back or a touch outside closes it), built with its builder. */
package ctrip.base.component.dialog;

import android.os.Bundle;

public class CtripDialogExchangeModel {

    CtripDialogType type = CtripDialogType.SINGLE;
    String tag;
    String title;
    String content;
    String singleText;
    String positiveText;
    String negativeText;
    boolean backable = true;
    boolean spaceable = true;

    public String getTag() {
        return tag;
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("type", type.name());
        bundle.putString("tag", tag);
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putString("single", singleText);
        bundle.putString("positive", positiveText);
        bundle.putString("negative", negativeText);
        bundle.putBoolean("backable", backable);
        bundle.putBoolean("spaceable", spaceable);
        return bundle;
    }

    static CtripDialogExchangeModel fromBundle(Bundle bundle) {
        CtripDialogExchangeModel model = new CtripDialogExchangeModel();
        if (bundle != null) {
            model.type = CtripDialogType.valueOf(bundle.getString("type", CtripDialogType.SINGLE.name()));
            model.tag = bundle.getString("tag");
            model.title = bundle.getString("title");
            model.content = bundle.getString("content");
            model.singleText = bundle.getString("single");
            model.positiveText = bundle.getString("positive");
            model.negativeText = bundle.getString("negative");
            model.backable = bundle.getBoolean("backable", true);
            model.spaceable = bundle.getBoolean("spaceable", true);
        }
        return model;
    }

    public static class CtripDialogExchangeModelBuilder {
        private final CtripDialogExchangeModel model = new CtripDialogExchangeModel();

        public CtripDialogExchangeModelBuilder(CtripDialogType type, String tag) {
            model.type = type;
            model.tag = tag;
        }

        public CtripDialogExchangeModelBuilder setDialogTitle(String title) {
            model.title = title;
            return this;
        }

        public CtripDialogExchangeModelBuilder setDialogContext(String content) {
            model.content = content;
            return this;
        }

        public CtripDialogExchangeModelBuilder setSingleText(String text) {
            model.singleText = text;
            return this;
        }

        public CtripDialogExchangeModelBuilder setPostiveText(String text) {
            model.positiveText = text;
            return this;
        }

        public CtripDialogExchangeModelBuilder setNegativeText(String text) {
            model.negativeText = text;
            return this;
        }

        /** Whether the back key closes the dialog. */
        public CtripDialogExchangeModelBuilder setBackable(boolean backable) {
            model.backable = backable;
            return this;
        }

        /** Whether a touch outside the dialog closes it. */
        public CtripDialogExchangeModelBuilder setSpaceable(boolean spaceable) {
            model.spaceable = spaceable;
            return this;
        }

        public CtripDialogExchangeModel creat() {
            return model;
        }
    }
}
