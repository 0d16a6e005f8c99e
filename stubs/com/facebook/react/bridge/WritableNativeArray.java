/* Stand-in for react-native 0.20.1's com.facebook.react.bridge.WritableNativeArray (the served class keeps its items in native code, which the JVM doesn't load): the same array kept in Java. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {

    private final List<Object> items = new ArrayList<>();

    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Double) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        }
        return ReadableType.Array;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean isNull(int index) {
        return items.get(index) == null;
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) items.get(index);
    }

    @Override
    public double getDouble(int index) {
        return (Double) items.get(index);
    }

    @Override
    public int getInt(int index) {
        return ((Double) items.get(index)).intValue();
    }

    @Override
    public String getString(int index) {
        return (String) items.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) items.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) items.get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return typeOf(items.get(index));
    }

    @Override
    public void pushNull() {
        items.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        items.add(value);
    }

    @Override
    public void pushDouble(double value) {
        items.add(value);
    }

    @Override
    public void pushInt(int value) {
        items.add((double) value);
    }

    @Override
    public void pushString(String value) {
        items.add(value);
    }

    /**
     * Any WritableArray is accepted here, whereas react-native's class rejects an array that is
     * not its own native one.
     */
    @Override
    public void pushArray(WritableArray array) {
        items.add(array);
    }

    @Override
    public void pushMap(WritableMap map) {
        items.add(map);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
