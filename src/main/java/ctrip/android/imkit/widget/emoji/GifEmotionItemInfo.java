/*
 * Holds one sticker's name, description and type, and derives from name and type where its GIF and
 * cover live on disk and online. The constructor computes all four locations once; the fields have
 * getters only, so they never change afterward.
 */
package ctrip.android.imkit.widget.emoji;

public class GifEmotionItemInfo {
    private String name;
    private String des;
    private String type;
    private String gifPath;
    private String coverPath;
    private String gifUrl;
    private String coverUrl;

    public String getName() {
        return name;
    }

    public String getGifPath() {
        return gifPath;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getDes() {
        return des;
    }

    public String getType() {
        return type;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public GifEmotionItemInfo(String name, String des, String type) {
        this.name = name;
        this.des = des;
        this.type = type;
        gifPath = EmoUtils.getEmotionPath(name, type);
        coverPath = EmoUtils.getEmotionCoverPath(name, type);
        // Both URLs are built by concatenating name into a fixed base: ".gif" is appended for the
        // animation and "_cover.png" for the cover. name is inserted as is, with no escaping.
        gifUrl = "http://images.example/platform/h5/im/imyoyogif220x220/" + name + ".gif";
        coverUrl = "http://images.example/platform/h5/im/" + name + "_cover.png";
    }
}
