/*
 * IMTextMessage is text content that may carry an extra "ext" string next to the text. setContent
 * takes either plain text or a JSON object and fills text and ext from it. getContent produces the
 * matching form: plain text when ext is empty, or a JSON object marked with transFlag when it is
 * not. Parcelling goes through these two methods, so an object written with getContent comes back
 * through setContent with the same text and ext.
 */
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imlib.sdk.utils.ParcelUtil;

import java.util.Set;

public class IMTextMessage extends IMMessageContent {

    private static final String TAG = "IMTextMessage";

    private String text;
    private String ext;
    /**
     * This key marks JSON built by getContent, so setContent can tell it apart from JSON the user
     * typed as text.
     */
    private final static String transFlag = "trip-Im-Text_TransFlag";

    protected IMTextMessage() {
    }

    public static IMTextMessage obtain(String text) {

        IMTextMessage message = new IMTextMessage();
        message.setContent(text);

        return message;
    }

    /**
     * A JSON object with transFlag true gives its "text" and "ext" values. Without the flag, only
     * an object whose keys are exactly {text} or {text, ext} is unpacked. For example,
     * '{"text":"hi"}' gives text "hi", while '{"a":1}' is kept whole as text.
     */
    public void setContent(String content) {
        try {
            JSONObject jsonObject = JSONObject.parseObject(content);
            if (jsonObject.containsKey(transFlag)) {
                // A transFlag that is present but false falls through to the end, so the whole
                // string becomes the text.
                if (jsonObject.getBooleanValue(transFlag)) {
                    text = jsonObject.getString("text");
                    ext = jsonObject.getString("ext");
                    return;
                }
            } else {
                Set<String> keys = jsonObject.keySet();
                if (keys.size() == 1 && jsonObject.containsKey("text")
                        || (keys.size() == 2 && jsonObject.containsKey("text") && jsonObject.containsKey("ext"))) {
                    text = jsonObject.getString("text");
                    ext = jsonObject.getString("ext");
                    return;
                }

            }
        } catch (Exception e) {
        }
        text = content;
    }

    /**
     * With ext "x" and text "hi" this returns
     * {"text":"hi","ext":"x","trip-Im-Text_TransFlag":true}. Passing that back to setContent finds
     * the flag and restores both values. With an empty ext, the bare text is returned.
     */
    public String getContent() {
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            if (!TextUtils.isEmpty(ext)) {
                jsonObject.put("text", text);
                jsonObject.put("ext", ext);
                jsonObject.put(transFlag, true);
                return jsonObject.toString();
            }
        } catch (Exception e) {
        }

        return text;
    }

    public String getExt() {
        return ext;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes a single string, the output of getContent, so ext survives parcelling only inside
     * that JSON.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeToParcel(dest, getContent());
    }

    public static final Parcelable.Creator<IMTextMessage> CREATOR = new Creator<IMTextMessage>() {

        @Override
        public IMTextMessage createFromParcel(Parcel source) {
            return new IMTextMessage(source);
        }

        @Override
        public IMTextMessage[] newArray(int size) {
            return new IMTextMessage[size];
        }
    };

    /**
     * Passes the parcelled string back through setContent, which separates text and ext again.
     */
    public IMTextMessage(Parcel in) {
        this.setContent(ParcelUtil.readFromParcel(in));
    }
}
