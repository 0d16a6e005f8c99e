/*
 * Wraps the list of FAQ sections, each an ActionFaq with its own title and questions.
 */
package ctrip.android.imbridge.model.selfmenu;

import java.util.List;

public class FAQDataModel {
    public List<ActionFaq> questionSection;
}
