package ctrip.android.imlib.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel helpers that keep nulls: a string or Parcelable is written after a flag (1 present, 0
 * null); ints and longs are written as they are. Reads must follow the order of the writes.
 */
public class ParcelUtil {

    public static void writeToParcel(Parcel out, String value) {
        out.writeInt(value == null ? 0 : 1);
        if (value != null) {
            out.writeString(value);
        }
    }

    public static void writeToParcel(Parcel out, int value) {
        out.writeInt(value);
    }

    public static void writeToParcel(Parcel out, long value) {
        out.writeLong(value);
    }

    public static void writeToParcel(Parcel out, Parcelable model) {
        out.writeInt(model == null ? 0 : 1);
        if (model != null) {
            model.writeToParcel(out, 0);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T readFromParcel(Parcel in) {
        return in.readInt() == 1 ? (T) in.readString() : null;
    }

    public static int readIntFromParcel(Parcel in) {
        return in.readInt();
    }

    public static long readLongFromParcel(Parcel in) {
        return in.readLong();
    }

    /**
     * Reads a Parcelable through the CREATOR of cls; null when none was written or cls is null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T readFromParcel(Parcel in, Class<T> cls) {
        if (in.readInt() != 1 || cls == null) {
            return null;
        }
        try {
            Parcelable.Creator<T> creator = (Parcelable.Creator<T>) cls.getField("CREATOR").get(null);
            return creator.createFromParcel(in);
        } catch (Exception e) {
            throw new IllegalStateException("no CREATOR in " + cls.getName(), e);
        }
    }
}
