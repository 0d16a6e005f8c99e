/* Stand-in for the host app's ctrip.business.share.CTShareModel (not part of this module): what a share carries. */
package ctrip.business.share;

public class CTShareModel {
    private final String title;
    private final String message;
    private final String webpageUrl;
    private final String imageUrl;

    public CTShareModel(String title, String message, String webpageUrl, String imageUrl) {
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
