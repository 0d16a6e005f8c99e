/* Stand-in for react-native 0.20.1's com.facebook.react.bridge.WritableNativeMap (the served class keeps its entries in native code and loads the "reactnativejni" library, which the JVM doesn't have): the same map kept in Java. The served interfaces (ReadableMap, WritableMap, ReadableType, Callback) are used as they are. */
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {

    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return values.get(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) values.get(name);
    }

    @Override
    public double getDouble(String name) {
        return (Double) values.get(name);
    }

    @Override
    public int getInt(String name) {
        return ((Double) values.get(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) values.get(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) values.get(name);
    }

    @Override
    public ReadableType getType(String name) {
        return WritableNativeArray.typeOf(values.get(name));
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = values.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public void putNull(String key) {
        values.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, (double) value);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        values.put(key, value);
    }

    /**
     * Any WritableMap is accepted here, whereas react-native's class rejects a map that is not its
     * own native one.
     */
    @Override
    public void putMap(String key, WritableMap value) {
        values.put(key, value);
    }

    /**
     * This stub reads any ReadableMap key by key, whereas react-native's class accepts only a
     * native map. Nested maps and arrays are kept as the source's own objects rather than copied
     * as the native merge does, so both maps then share them.
     */
    @Override
    public void merge(ReadableMap source) {
        ReadableMapKeySetIterator keys = source.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            switch (source.getType(key)) {
                case Null:
                    putNull(key);
                    break;
                case Boolean:
                    putBoolean(key, source.getBoolean(key));
                    break;
                case Number:
                    putDouble(key, source.getDouble(key));
                    break;
                case String:
                    putString(key, source.getString(key));
                    break;
                case Map:
                    values.put(key, source.getMap(key));
                    break;
                case Array:
                    values.put(key, source.getArray(key));
                    break;
            }
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
