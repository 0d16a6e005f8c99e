/*
 * Stores and reads settings in one private SharedPreferences file named by FILE_NAME, which every
 * method here opens. The Context-taking methods let the caller choose the context, and the value's
 * or default's runtime type picks the typed setter or getter. The CP helpers take the application
 * context from BaseContextUtil and do nothing, or return the default, while it is null. put,
 * remove, clear and putCPStringApply write with apply, which updates memory at once and saves to
 * disk later; putCPString and putCPBoolean use commit, which writes on the calling thread.
 */
package ctrip.android.imlib.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 工具类，封装了SharedPreferences常用方法，操作便捷
 */
public class SharedPreferencesUtil {
    /**
     * Shared by every method, so a key written through one entry point is visible to all the
     * others if it is read with a matching type.
     */
    public static final String FILE_NAME = "chat_config";

    /**
     * 添加或者更新参数
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Only String, Integer, Boolean, Float and Long get typed storage; any other object is
        // saved as its toString text, so a Double 1.5 becomes the string "1.5" and must be read
        // back with a String default. value must not be null, since the fallback branch calls
        // toString on it.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }else {
            editor.putString(key, value.toString());
        }
        // apply returns at once with no success result; the disk write happens in the background.
        editor.apply();
    }

    /**
     * 获取参数的方法，context为空时返回默认值，默认值类型不支持时返回null
     */
    public static Object get(Context context, String key, Object defaultValue) {
        // With a null context the default is returned unchanged, even when its type is one that
        // would otherwise yield null.
        Object result = defaultValue;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            // The default's type decides which getter runs, so it must match the stored type:
            // reading a stored String with an Integer default makes SharedPreferences throw
            // ClassCastException.
            if (defaultValue instanceof String) {
                result = preferences.getString(key, (String) defaultValue);
            } else if (defaultValue instanceof Integer) {
                result = preferences.getInt(key, (Integer) defaultValue);
            } else if (defaultValue instanceof Boolean) {
                result = preferences.getBoolean(key, (Boolean) defaultValue);
            } else if (defaultValue instanceof Float) {
                result = preferences.getFloat(key, (Float) defaultValue);
            } else if (defaultValue instanceof Long) {
                result = preferences.getLong(key, (Long) defaultValue);
            } else {
                // Unsupported default types, including null, give null even if the key exists:
                // get(ctx, "k", 1.5d) is null while get(null, "k", 1.5d) is 1.5.
                result = null;
            }
        }
        return result;
    }

    /**
     * 移除某个key值存储的数据
     */
    public static void remove(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * 清除所有数据
     */
    public static void clear(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * 查询某个key是否存在
     */
    public static boolean contains(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // True for a key of any stored type, including one written through the CP helpers.
        return preferences.contains(key);
    }

    /**
     * 返回所有的键值对
     */
    public static Map<String, ?> getAll(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return preferences.getAll();
    }


    public static void putCPString(final String key, final String value) {
        if (BaseContextUtil.getApplicationContext() == null) {
            return;
        }
        SharedPreferences preferences =
                BaseContextUtil.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit blocks the caller until the write finishes; its boolean result is dropped, so a
        // failed write goes unnoticed.
        editor.commit();
    }

    public static void putCPStringApply(final String key, final String value) {
        if (BaseContextUtil.getApplicationContext() == null) {
            return;
        }
        SharedPreferences preferences =
                BaseContextUtil.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // Same write as putCPString but through apply, so the caller does not wait for the disk.
        editor.apply();
    }

    public static String getCPString(String key, String defValue) {
        // Without an application context nothing is read and defValue is returned.
        if (BaseContextUtil.getApplicationContext() != null) {
            SharedPreferences settings = BaseContextUtil.getApplicationContext().getSharedPreferences(FILE_NAME,
                    Context.MODE_PRIVATE);
            return settings.getString(key, defValue);
        }
        return defValue;
    }

    public static void putCPBoolean(final String key, final boolean value) {
        if (BaseContextUtil.getApplicationContext() == null) {
            return;
        }
        SharedPreferences preferences =
                BaseContextUtil.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getCPBoolean(String key, boolean defValue) {
        if (BaseContextUtil.getApplicationContext() != null) {
            SharedPreferences settings = BaseContextUtil.getApplicationContext().getSharedPreferences(FILE_NAME,
                    Context.MODE_PRIVATE);
            return settings.getBoolean(key, defValue);
        }
        return defValue;
    }
}
