package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import java.util.List;

/**
 * The product card a customer-service chat sends ("ext" of the custom message): picture, title, tags, price and
 * the former price, and the page it opens.
 */
public class AISpotProdModel {
    public String productTitle;
    public String productImg;
    public List<String> tags;
    public String price;
    public String delPrice;
    public String currency;
    public String appJumpUrl;

    /** The price with its currency sign, or null when the card gives none. */
    public String getPrice() {
        return withCurrency(price);
    }

    /** The former price with its currency sign, or null when the card gives none. */
    public String getDelPrice() {
        return withCurrency(delPrice);
    }

    private String withCurrency(String amount) {
        if (TextUtils.isEmpty(amount)) {
            return null;
        }
        return (TextUtils.isEmpty(currency) ? "¥" : currency) + amount;
    }
}
