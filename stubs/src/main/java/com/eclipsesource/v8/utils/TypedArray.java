// Stands in for J2V8's utils.TypedArray over Mozilla Rhino: Java's hold on a JS typed array.
package com.eclipsesource.v8.utils;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8TypedArray;

public class TypedArray {
    private final V8TypedArray v8TypedArray;

    public TypedArray(V8 v8, ArrayBuffer buffer, int type, int offset, int size) {
        this(new V8TypedArray(v8, buffer.getV8ArrayBuffer(), type, offset, size));
    }

    TypedArray(V8TypedArray v8TypedArray) {
        this.v8TypedArray = v8TypedArray;
    }

    public V8TypedArray getV8TypedArray() {
        return v8TypedArray;
    }
}
