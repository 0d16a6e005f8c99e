/*
 * Serializes objects to JSON and parses JSON text into a given class, using the fastjson static
 * API.
 */
package ctrip.android.imlib.sdk.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Json操作工具
 */
public class JsonUtil {
    public static String toJson(Object object) {
        return JSON.toJSONString(object, SerializerFeature.DisableCheckSpecialChar);
    }

    public static <T> T parse(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }
}
