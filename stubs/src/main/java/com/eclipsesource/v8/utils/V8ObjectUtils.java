// Stands in for J2V8's utils.V8ObjectUtils over Mozilla Rhino: Java maps and lists to and from JS values.
package com.eclipsesource.v8.utils;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8ArrayBuffer;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8TypedArray;
import com.eclipsesource.v8.V8Value;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class V8ObjectUtils {
    /** Values may be null, numbers, booleans, strings, V8Values, maps and lists. */
    public static V8Object toV8Object(V8 v8, Map<String, ?> map) {
        V8Object object = new V8Object(v8);
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            // A map or list that contains itself recurses without end here, ending in
            // StackOverflowError, unlike J2V8, which reuses the value it already converted.
            Object value = toV8(v8, entry.getValue());
            if (value == null) object.addNull(key);
            else if (value instanceof Integer) object.add(key, (int) (Integer) value);
            else if (value instanceof Number) object.add(key, ((Number) value).doubleValue());
            else if (value instanceof Boolean) object.add(key, (boolean) (Boolean) value);
            else if (value instanceof String) object.add(key, (String) value);
            else object.add(key, (V8Value) value);
        }
        return object;
    }

    public static V8Array toV8Array(V8 v8, List<?> list) {
        V8Array array = new V8Array(v8);
        for (Object value : list) array.push(toV8(v8, value));
        return array;
    }

    /** Functions and undefined values are left out, as JSON.stringify leaves them out. */
    public static Map<String, Object> toMap(V8Object object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : object.getKeys()) {
            Object value = object.get(key);
            if (!(value instanceof V8Function) && value != V8.getUndefined()) map.put(key, toJava(value));
        }
        return map;
    }

    /** Functions and undefined items become null. */
    public static List<Object> toList(V8Array array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            list.add(value instanceof V8Function || value == V8.getUndefined() ? null : toJava(value));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static Object toV8(V8 v8, Object value) {
        if (value instanceof Map) return toV8Object(v8, (Map<String, ?>) value);
        if (value instanceof List) return toV8Array(v8, (List<?>) value);
        return value;
    }

    private static Object toJava(Object value) {
        if (value instanceof V8TypedArray) return new TypedArray((V8TypedArray) value);
        if (value instanceof V8Array) return toList((V8Array) value);
        if (value instanceof V8Object) return toMap((V8Object) value);
        if (value instanceof V8ArrayBuffer) return new ArrayBuffer((V8ArrayBuffer) value);
        return value;
    }
}
