/*
 * Reads and writes settings in the chat_config preference file, choosing the typed putter or
 * getter from the runtime type of the value or the default. String and boolean settings can also
 * go through a ContentProvider, using ContentResolver.call with named methods and a Bundle of key
 * and value. The provider methods work only while CommonUtil holds a context. Otherwise writes are
 * skipped and reads return the default.
 */
package com.ctrip.im.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ctrip.im.orm.PreferencesProvider;

import java.util.Map;

public class SharedPreferencesUtil {
    public static final String FILE_NAME = "chat_config";

    /**
     * Any other type is stored as its toString(), so a Double 1.5 is saved as the String "1.5". A
     * null object throws NullPointerException there, because no instanceof test matches null.
     */
    public static void put(Context context, String key, Object object) {

        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }

        // apply updates the in-memory map at once and writes to disk in the background, unlike
        // commit.
        editor.apply();
    }

    /**
     * The default's type picks the getter. A null default, or one of another type such as Double,
     * returns null without reading. If the stored value's type differs from the default's, the
     * SharedPreferences getter throws ClassCastException.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else {
            return null;
        }
    }

    public static void remove(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
    }


    /**
     * Removes every key in chat_config, including keys that other code wrote to that file.
     */
    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
    }


    /**
     * True even when the stored value has a type that get would not match.
     */
    public static boolean contains(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    public static Map<String, ?> getAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getAll();
    }

    /**
     * 通过Content provider保存数据
     *
     * @param key          保存的key
     * @param defaultValue 保存的值
     */
    public static void putCPString(String key, String defaultValue) {
        // When CommonUtil has no context the value is not saved, and nothing reports that.
        if (CommonUtil.getContext() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("key", key);
            bundle.putString("value", defaultValue);
            CommonUtil.getContext().getContentResolver().call(PreferencesProvider.getContentUri(), "put_string", null, bundle);
        }
    }

    /**
     * Returns defValue only when there is no context. Otherwise it returns the "value" entry of
     * the provider's reply bundle, which is null if the reply lacks that entry.
     */
    public static String getCPString(String key, String defValue) {
        String value = defValue;
        if (CommonUtil.getContext() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("key", key);
            bundle.putString("default_value", defValue);
            // default_value is sent so the provider can apply the fallback itself, because the
            // reply is used as is.
            Bundle found = CommonUtil.getContext().getContentResolver().call(PreferencesProvider.getContentUri(), "get_string", null, bundle);
            value = found.getString("value");
        }
        return value;
    }
    
    /**
     * 通过Content provider保存数据
     *
     * @param key          保存的key
     * @param defaultValue 保存的值
     */
    public static void putCPBoolean(String key, boolean defaultValue) {
        // Same provider path as putCPString, with the value sent as a boolean under "value".
        if (CommonUtil.getContext() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("key", key);
            bundle.putBoolean("value", defaultValue);
            CommonUtil.getContext().getContentResolver().call(PreferencesProvider.getContentUri(), "put_boolean", null, bundle);
        }
    }

    /**
     * With a context present, the result comes only from the reply bundle. getBoolean yields
     * false, not defValue, when the reply has no "value" entry.
     */
    public static boolean getCPBoolean(String key, boolean defValue) {
        boolean value = defValue;
        if (CommonUtil.getContext() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("key", key);
            bundle.putBoolean("default_value", defValue);
            Bundle found = CommonUtil.getContext().getContentResolver().call(PreferencesProvider.getContentUri(), "get_boolean", null, bundle);
            value = found.getBoolean("value");
        }
        return value;
    }

}
