/*
 * Holds order-related menu actions. Each action may carry an alert made of content text and a list
 * of buttons, and each button has a title and an int action.
 */
package ctrip.android.imbridge.model.selfmenu;

import java.util.List;

public class ActionOrder {

    public static class Action implements IActionData<Action> {
        public String title;
        public String questionGuid;
        public String relationGuid;
        public int clickAction;
        public String action;
        public String args;
        public int orderAction;
        public int isAutoShow;
        public AlertInfo alertInfo;

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public Action originModel() {
            return this;
        }

        /**
         * The IActionData type is clickAction, so list code that switches on getType reacts to
         * this field. The separate orderAction field is not used for the type.
         */
        @Override
        public int getType() {
            return clickAction;
        }
    }

    public static class AlertInfo {
        public String content;
        public List<BTN> btnList;
    }

    public static class BTN {
        public String title;
        public int action;
    }
}
