/*
 * A plain data holder for a question, its answer, highlight strings and guid fields, with no
 * behaviour.
 */
package ctrip.android.imlib.sdk.implus.ai;

import java.util.ArrayList;

public class AIQuestion {
    public String question;
    public String answer;
    public ArrayList<String> highLights;
    public boolean isShowArtificial;
    public String questionGuid;
    public String relationGuid;
    public String keyWord;
}
