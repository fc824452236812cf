// Stands in for J2V8's V8TypedArray over Mozilla Rhino: a handle on a Rhino typed array view.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;

public class V8TypedArray extends V8Array {
    /** Only BYTE (Int8Array) views are made from Java; offset is in bytes, size in elements. */
    public V8TypedArray(V8 v8, V8ArrayBuffer buffer, int type, int offset, int size) {
        this(v8, Context.getCurrentContext().newObject((Scriptable) v8.js, viewName(type),
                new Object[]{buffer.js, offset, size}));
    }

    V8TypedArray(V8 v8, Object js) {
        super(v8, js);
    }

    public V8ArrayBuffer getBuffer() {
        return new V8ArrayBuffer(v8, ((NativeArrayBufferView) js).getBuffer());
    }

    private static String viewName(int type) {
        if (type != BYTE) throw new IllegalArgumentException("Unsupported typed array type: " + type);
        return "Int8Array";
    }
}
