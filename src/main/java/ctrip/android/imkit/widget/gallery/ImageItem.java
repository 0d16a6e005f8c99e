/*
 * Holds one gallery image's name, small and large URLs, description, category and grouping
 * numbers. It converts them to and from three forms: a JSON object (toJSon and fromJson, which the
 * JSON constructor also uses), an Android Parcel (writeToParcel paired with
 * CREATOR.readFromParcel), and a multi-line debug string. The JSON keys are the field names. The
 * Parcel order, five strings then three ints, must match on the write and read sides.
 */
package ctrip.android.imkit.widget.gallery;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 功能描述：图片Item
 */
public class ImageItem implements Parcelable {
    public String name;
    public String smallUrl;
    public String largeUrl;
    public String description;
    public String category; //分类
    public int groupId;//同组，多张图的id
    public int itemIdInGroup;
    public int groupCount;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("name=").append(name).append("\n");
        sb.append("smallUrl=").append(smallUrl).append("\n");
        sb.append("largeUrl=").append(largeUrl).append("\n");
        sb.append("description=").append(description).append("\n");
        sb.append("category=").append(category).append("\n");
        sb.append("groupId=").append(groupId).append("\n");
        sb.append("itemIdInGroup=").append(itemIdInGroup).append("\n");
        sb.append("groupCount=").append(groupCount).append("\n");
        return sb.toString();
    }

    public ImageItem() {
    }

    /**
     * Fills the new item through fromJson, so keys missing from the JSON leave empty strings and
     * zeros rather than nulls.
     */
    public ImageItem(JSONObject jsonObject) {
        this.fromJson(jsonObject);
    }

    /**
     * org.json removes a key when put is given null, so any null string field is simply absent
     * from the returned object.
     */
    public JSONObject toJSon() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("smallUrl", smallUrl);
            jsonObject.put("largeUrl", largeUrl);
            jsonObject.put("description", description);
            jsonObject.put("category", category);
            jsonObject.put("groupId", groupId);
            jsonObject.put("itemIdInGroup", itemIdInGroup);
            jsonObject.put("groupCount", groupCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Overwrites every field in place and returns this for chaining. optString gives "" and optInt
     * gives 0 for a missing key. A null object throws before the first assignment; the catch
     * absorbs it, and all fields keep their old values.
     */
    public ImageItem fromJson(JSONObject object) {
        try {
            name = object.optString("name");
            smallUrl = object.optString("smallUrl");
            largeUrl = object.optString("largeUrl");
            description = object.optString("description");
            category = object.optString("category");
            groupId = object.optInt("groupId");
            itemIdInGroup = object.optInt("itemIdInGroup");
            groupCount = object.optInt("groupCount");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public int describeContents() {
        // Zero flags mean the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(smallUrl);
        parcel.writeString(largeUrl);
        parcel.writeString(description);
        parcel.writeString(category);
        parcel.writeInt(groupId);
        parcel.writeInt(itemIdInGroup);
        parcel.writeInt(groupCount);
    }


    /**
     * Android uses this static CREATOR to rebuild items and arrays from a Parcel. Without it,
     * ImageItem cannot be put in an Intent or Bundle.
     */
    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public ImageItem[] newArray(int i) {
            return createArray(i);
        }

        public ImageItem[] createArray(int size) {
            // Array slots start as null; the framework fills them afterwards.
            return new ImageItem[size];
        }

        public ImageItem readFromParcel(Parcel in) {
            // Reads in the same sequence writeToParcel writes. Reordering either side would shift
            // values into the wrong fields with no error.
            ImageItem item = new ImageItem();
            item.name = in.readString();
            item.smallUrl = in.readString();
            item.largeUrl = in.readString();
            item.description = in.readString();
            item.category = in.readString();
            item.groupId = in.readInt();
            item.itemIdInGroup = in.readInt();
            item.groupCount = in.readInt();
            return item;
        }
    };
}
