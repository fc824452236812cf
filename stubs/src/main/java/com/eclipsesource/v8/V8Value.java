// Stands in for J2V8's V8Value over Mozilla Rhino: a handle holds a Rhino value instead of a native one.
package com.eclipsesource.v8;

import java.io.Closeable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;
import org.mozilla.javascript.typedarrays.NativeTypedArrayView;

public abstract class V8Value implements Closeable {
    public static final int NULL = 0;
    public static final int INTEGER = 1;
    public static final int DOUBLE = 2;
    public static final int BOOLEAN = 3;
    public static final int STRING = 4;
    public static final int V8_ARRAY = 5;
    public static final int V8_OBJECT = 6;
    public static final int V8_FUNCTION = 7;
    public static final int V8_TYPED_ARRAY = 8;
    public static final int BYTE = 9;
    public static final int V8_ARRAY_BUFFER = 10;
    public static final int UNDEFINED = 99;

    V8 v8;
    Object js;

    V8Value(V8 v8, Object js) {
        this.v8 = v8;
        this.js = js;
        if (v8 != null) v8.created(this);
    }

    public V8 getRuntime() {
        return v8;
    }

    /** Drops the handle; the JS value itself lives on while scripts still reach it. */
    @Override
    public void close() {
        // Nothing checks for a closed handle in this stub, so later calls fail on the null value
        // or treat it as JS null, unlike J2V8, which throws IllegalStateException for a released
        // value.
        js = null;
    }

    @Override
    public String toString() {
        return Context.toString(js);
    }

    public static String getStringRepresentation(int type) {
        switch (type) {
            case NULL: return "Null";
            case INTEGER: return "Integer";
            case DOUBLE: return "Double";
            case BOOLEAN: return "Boolean";
            case STRING: return "String";
            case V8_ARRAY: return "V8Array";
            case V8_OBJECT: return "V8Object";
            case V8_FUNCTION: return "V8Function";
            case V8_TYPED_ARRAY: return "V8TypedArray";
            case BYTE: return "Byte";
            case V8_ARRAY_BUFFER: return "V8ArrayBuffer";
            case UNDEFINED: return "Undefined";
            default: throw new IllegalArgumentException("Invalid V8 type: " + type);
        }
    }

    static int typeOf(Object js) {
        if (js == null) return NULL;
        if (Undefined.isUndefined(js) || js == Scriptable.NOT_FOUND) return UNDEFINED;
        if (js instanceof CharSequence) return STRING;
        if (js instanceof Boolean) return BOOLEAN;
        if (js instanceof Number) {
            double d = ((Number) js).doubleValue();
            return d == (int) d ? INTEGER : DOUBLE;
        }
        if (js instanceof NativeTypedArrayView) return V8_TYPED_ARRAY;
        if (js instanceof NativeArray) return V8_ARRAY;
        if (js instanceof NativeArrayBuffer) return V8_ARRAY_BUFFER;
        if (js instanceof Function) return V8_FUNCTION;
        return V8_OBJECT;
    }

    /** A Rhino value as J2V8 hands it out: boxed primitives, String, null, undefined or a new handle. */
    static Object toJava(V8 v8, Object js) {
        switch (typeOf(js)) {
            case NULL: return null;
            case UNDEFINED: return V8.getUndefined();
            case STRING: return js.toString();
            case BOOLEAN: return js;
            case INTEGER: return ((Number) js).intValue();
            case DOUBLE: return ((Number) js).doubleValue();
            case V8_TYPED_ARRAY: return new V8TypedArray(v8, js);
            case V8_ARRAY: return new V8Array(v8, js);
            case V8_ARRAY_BUFFER: return new V8ArrayBuffer(v8, js);
            case V8_FUNCTION: return new V8Function(v8, js);
            default: return new V8Object(v8, js);
        }
    }

    static Object toJS(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer) return value;
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof V8Value) return ((V8Value) value).js;
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }
}
