/*
 * Turns plain chat text into clickable links in a TextView. Both linking methods scan the text
 * with regexes and wrap each match in a ClickableSpan whose target carries a "url:" or "tel:"
 * prefix. They then set the spannable text and LinkTextViewMovementMethod so that taps reach the
 * spans. On a tap, a URL span strips its prefix and opens the page through ChatH5Util. A phone
 * span strips its prefix and passes the number and dialog texts to Utils.makeCall.
 */
package ctrip.android.imkit.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.widget.chat.LinkTextViewMovementMethod;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLUtils {
    /**
     * Links URLs, or else phone numbers, in text. With linkColor true the links are blue; with
     * false (text on the sender's own dark bubble) they keep the view's text colour.
     */
    public static void changeHttpOrTelURLView(TextView view, String text, String dialTitle, String dialSubtitle, boolean linkColor) {
        if (text == null) {
            text = "";
        }
        int color = linkColor ? Color.parseColor("#167ffa") : view.getCurrentTextColor();

        SpannableString spannable = new SpannableString(text);
        // Any run of five or more digits counts as a phone number: in "call 12345678" all of
        // "12345678" is linked, while "1234" is not.
        Pattern telPattern = Pattern.compile("\\d{5}(\\d)*");
        Pattern urlPattern = Pattern.compile("([H|h][T|t][T|t][P|p][S|s]?|[W|w]{3}\\.)[!-~]*");
        Matcher telMatcher = telPattern.matcher(text);
        Matcher urlMatcher = urlPattern.matcher(text);
        boolean hasUrl = false;

        // The next search starts one character after the previous match. For a URL that character
        // is the one that ended it.
        for(int urlStart = 0; urlStart < text.length() && urlMatcher.find(urlStart); urlStart = urlMatcher.end() + 1) {
            hasUrl = true;
            String url = text.substring(urlMatcher.start(), urlMatcher.end());
            spannable.setSpan(new URLUtils.HttpURLSpan("url:" + url, color), urlMatcher.start(), urlMatcher.end(), 33);
        }

        // phone numbers are only linked when the text contains no URL
        if (!hasUrl) {
            for(int telStart = 0; telStart < text.length() && telMatcher.find(telStart); telStart = telMatcher.end() + 1) {
                String tel = text.substring(telMatcher.start(), telMatcher.end());
                spannable.setSpan(new URLUtils.TelLinkSpan("tel:" + tel, color, dialTitle, dialSubtitle), telMatcher.start(), telMatcher.end(), 33);
            }
        }

        view.setText(spannable);
        view.setMovementMethod(LinkTextViewMovementMethod.getInstance());
    }

    /**
     * Links URLs only, never phone numbers, and every span gets colour -1, which as an ARGB int is
     * opaque white.
     */
    public static void changeHttpURLView(TextView view, String text) {
        if (text == null) {
            text = "";
        }

        SpannableString spannable = new SpannableString(text);
        Pattern urlPattern = Pattern.compile("([H|h][T|t][T|t][P|p][S|s]?|[W|w]{3}\\.)[!-~]*");
        Matcher urlMatcher = urlPattern.matcher(text);

        for(int urlStart = 0; urlStart < text.length() && urlMatcher.find(urlStart); urlStart = urlMatcher.end() + 1) {
            String url = text.substring(urlMatcher.start(), urlMatcher.end());
            spannable.setSpan(new URLUtils.HttpURLSpan("url:" + url, -1), urlMatcher.start(), urlMatcher.end(), 33);
        }

        view.setText(spannable);
        view.setMovementMethod(LinkTextViewMovementMethod.getInstance());
    }

    private static void creatTelDialog(Context context, String tel, String dialTitle, String dialSubtitle) {
        Utils.makeCall(context, tel, dialTitle, dialSubtitle);
    }

    public static boolean isNetUrl(String url) {
        boolean isNet;
        if (!TextUtils.isEmpty(url) && (url.trim().startsWith("http://") || url.trim().startsWith("https://"))) {
            isNet = true;
        } else {
            isNet = false;
        }

        return isNet;
    }

    public static class HttpURLSpan extends ClickableSpan {
        /**
         * Holds the "url:"-prefixed match, which onClick rewrites in place.
         */
        private String jumpURL;
        private int color;

        private HttpURLSpan(String jumpURL, int color) {
            this.jumpURL = jumpURL;
            this.color = color;
        }

        @Override
        public void onClick(View view) {
            if (!TextUtils.isEmpty(this.jumpURL)) {
                if (this.jumpURL.startsWith("url:")) {
                    this.jumpURL = this.jumpURL.substring(4);
                }

                if (this.jumpURL.toLowerCase().startsWith("www.")) {
                    this.jumpURL = "http://" + this.jumpURL;
                }

                ChatH5Util.openUrl(view.getContext(), this.jumpURL, (String)null);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(this.color);
            paint.setUnderlineText(true);
        }
    }

    private static class TelLinkSpan extends ClickableSpan {
        private String telUrl;
        private int color;
        private String dialTitle;
        private String dialSubtitle;

        private TelLinkSpan(String telUrl, int color, String dialTitle, String dialSubtitle) {
            this.telUrl = telUrl;
            this.color = color;
            this.dialTitle = dialTitle;
            this.dialSubtitle = dialSubtitle;
        }

        @Override
        public void onClick(View view) {
            // An empty or unprefixed value is passed on unchanged, and after the first tap the
            // field holds the bare number.
            if (!TextUtils.isEmpty(this.telUrl) && this.telUrl.startsWith("tel:")) {
                this.telUrl = this.telUrl.substring(4);
            }

            URLUtils.creatTelDialog(view.getContext(), this.telUrl, this.dialTitle, this.dialSubtitle);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(this.color);
            paint.setUnderlineText(true);
        }
    }
}
