/*
 * Plain mode holder with three integer flags for chat, agent and AI rating; the request variant
 * adds a JSON ext object, the response variant a string ext.
 */
package ctrip.android.imlib.sdk.implus.ai;

import com.alibaba.fastjson.JSONObject;

public class Mode {
    public static class RequestMode extends Mode{
        public RequestMode(){}


        public RequestMode(JSONObject modes) {
            this.ext = modes;

            // The JSON constructor sets all three modes to -1, while the no-arg constructor leaves
            // them at Java's default of 0.
            chatMode = -1;
            agentMode = -1;
            aiMode = -1;
        }

        public JSONObject ext;

    }
    public static class ResponseMode extends Mode{
        public String ext;

    }
    /*
     * 聊天模式
     */
    public int chatMode;
    /*
     * 接入人工模式
     */
    public int agentMode;
    /*
     * AI评分模式
     */
    public int aiMode;

}
