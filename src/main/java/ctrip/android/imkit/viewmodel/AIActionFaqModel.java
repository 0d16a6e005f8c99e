/*
 * Plain data holder for a titled list of FAQ questions, each with display content and identifier
 * strings.
 */
package ctrip.android.imkit.viewmodel;

import java.util.List;

public class AIActionFaqModel {
  public String title;
  public List<ActionFaq> questions;

  public static class ActionFaq {
    public String content;
    public String passJson;
    public String questionGuid;
    public String relationGuid;
  }
}
