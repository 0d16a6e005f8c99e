package ctrip.android.imkit.dependent;

/**
 * What is shared into a chat as a card: title, text, the page it opens and its image (a URL, or
 * base64 image data).
 */
public class ChatShareModel {
    private String title;
    private String message;
    private String webpageUrl;
    private String imageUrl;

    public ChatShareModel(String title, String message, String webpageUrl, String imageUrl) {
        this.title = title;
        this.message = message;
        this.webpageUrl = webpageUrl;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getWebpageUrl() {
        return webpageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
