/*
 * Bundles a hotel recommendation request for a chat: the URL, its parameters, and flags for first
 * load and silent load, all set at construction.
 */
package ctrip.android.imkit.viewmodel.events;

public class ActionAIRecHotel {
    public String chatId;
    public String recUrl;
    public String params;
    public boolean isFirstLoader;
    public boolean silenceLoad;

    public ActionAIRecHotel(String chatId, String recUrl, String params, boolean isFirstLoader, boolean silenceLoad) {
        this.chatId = chatId;
        this.recUrl = recUrl;
        this.params = params;
        this.isFirstLoader = isFirstLoader;
        this.silenceLoad = silenceLoad;
    }
}
