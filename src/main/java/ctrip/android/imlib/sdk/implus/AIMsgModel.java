package ctrip.android.imlib.sdk.implus;

import ctrip.android.imlib.sdk.implus.ai.RobotMessageAPI;

/**
 * One question sent to the AI robot: what the user asked (questionValue) and how the robot should
 * treat it (questionKey, command, scene and the tokens of the question list it came from).
 */
public class AIMsgModel {

    /**
     * Where a question was asked from; the scene string travels in the message's ext as
     * "msgScene".
     */
    public enum MsgScene {
        TEXT("TEXT"), REL_Q("REL_Q"), FAQ("FAQ"), ALL_FAQ("ALL_FAQ"), MENU("MENU"), AGENT("AGENT"),
        ENTRANCE("ENTRANCE"), ORDER_CHANGE("ORDER_CHANGE"), COMMENT("COMMENT"), PICTURE("PICTURE"),
        VOICE("VOICE"), FILE("FILE"), LOCATION("LOCATION"), CARD("CARD"), SPEECH("SPEECH");

        private final String scene;

        MsgScene(String scene) {
            this.scene = scene;
        }

        public String getScene() {
            return scene;
        }
    }

    // relation guid of the question, or "AI", "AGENT", "FAQ"
    public String questionKey;
    // text shown and sent
    public String questionValue;
    public String questionId;
    public String category;
    public String entrance;
    public String passthrough;
    public String msgScene;
    public RobotMessageAPI.AICMD aiCmd;
    public String currentQAIToken;
    public String currentQTPToken;

    // rating messages
    public int qType;
    public int solvedCode;
    public String rateTags;

    // sent as a chat message even while the robot answers
    public boolean forceTCP;

    // a question without key (entrance question)
    public boolean specialNoneKeyQ;
}
