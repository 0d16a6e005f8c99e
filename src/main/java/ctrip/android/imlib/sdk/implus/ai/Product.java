/*
 * Product data for the automatic service that can move between Android components as a Parcel.
 * writeToParcel writes the ten fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Automatic service bean 商品模型
 *
 */
public class Product implements Parcelable {
    public String id;
    public String name;
    public float price;
    public int star;
    public String reason;
    public float score;
    public String imageUrl;
    public String imageUrl600300;
    public String imageUrl300300;
    public String detailUrl;

    public Product() {
    }

    /**
     * Reads must mirror writeToParcel exactly: string, string, float, int, string, float, then
     * four strings. Adding, removing or reordering a field on only one side shifts every later
     * value.
     */
    public Product(Parcel in) {
        id = in.readString();
        name = in.readString();
        price = in.readFloat();
        star = in.readInt();
        reason = in.readString();
        score = in.readFloat();
        imageUrl = in.readString();
        imageUrl600300 = in.readString();
        imageUrl300300 = in.readString();
        detailUrl = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeFloat(price);
        parcel.writeInt(star);
        parcel.writeString(reason);
        parcel.writeFloat(score);
        parcel.writeString(imageUrl);
        parcel.writeString(imageUrl600300);
        parcel.writeString(imageUrl300300);
        parcel.writeString(detailUrl);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild Product instances and arrays.
     */
    public static final Parcelable.Creator<Product> CREATOR
            = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
