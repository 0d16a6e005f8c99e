/*
 * Plain data holder read by IMQuickInputView.initData: actions for chips, rate and guide switches,
 * guide text, and ids for logging.
 */
package ctrip.android.imkit.widget.quickinput;

import ctrip.android.imbridge.model.selfmenu.IActionData;

import java.util.List;

public class InputModel {

    public List<IActionData> resultList;
    public boolean needRateButton;
    public boolean needGuideTitle;
    public String guideText;

    public String chatId;
    public String sessionId;
    public String suppilerId;
}
