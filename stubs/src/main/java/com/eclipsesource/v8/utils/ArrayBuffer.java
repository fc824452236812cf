// Stands in for J2V8's utils.ArrayBuffer over Mozilla Rhino: Java's hold on a JS ArrayBuffer.
package com.eclipsesource.v8.utils;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8ArrayBuffer;
import java.nio.ByteBuffer;

public class ArrayBuffer {
    private final V8ArrayBuffer v8ArrayBuffer;

    public ArrayBuffer(V8 v8, ByteBuffer byteBuffer) {
        this(new V8ArrayBuffer(v8, byteBuffer));
    }

    ArrayBuffer(V8ArrayBuffer v8ArrayBuffer) {
        this.v8ArrayBuffer = v8ArrayBuffer;
    }

    public V8ArrayBuffer getV8ArrayBuffer() {
        return v8ArrayBuffer;
    }
}
