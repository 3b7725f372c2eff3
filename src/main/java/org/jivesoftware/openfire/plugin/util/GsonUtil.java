/*
 * Wraps fastjson for JSON conversion: toJson serializes without using its type argument, and
 * fromJson parses into the given type.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Type;

public class GsonUtil {
    public static String toJson(Object object, Type type){
        return JSON.toJSONString(object);
    }

    public static Object fromJson(String content, Type type){
        return JSON.parseObject(content, type);
    }
}
