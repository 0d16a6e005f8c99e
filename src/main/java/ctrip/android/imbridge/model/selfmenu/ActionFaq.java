/*
 * Groups FAQ questions under a title. Each Faq exposes itself through IActionData, using its
 * content as the title and a type fixed at 0.
 */
package ctrip.android.imbridge.model.selfmenu;

import java.util.List;

public class ActionFaq {
    public String title;
    public List<Faq> questionList;

    public static class Faq implements IActionData<Faq>{
        public String content;
        public String relationGuid;
        public String questionGuid;
        public String passJson;

        @Override
        public String getTitle() {
            return content;
        }

        @Override
        public Faq originModel() {
            return this;
        }

        @Override
        public int getType() {
            // Every Faq reports type 0. By contrast, ActionOrder.Action takes its type from
            // clickAction.
            return 0;
        }
    }

}
