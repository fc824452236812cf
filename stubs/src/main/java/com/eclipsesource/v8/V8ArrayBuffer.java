// Stands in for J2V8's V8ArrayBuffer over Mozilla Rhino: a handle on a Rhino ArrayBuffer, read as a ByteBuffer.
package com.eclipsesource.v8;

import java.nio.ByteBuffer;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

public class V8ArrayBuffer extends V8Value {
    private final ByteBuffer bytes;

    /** Rhino cannot share Java memory: the new ArrayBuffer gets a copy of the buffer's bytes up to its limit. */
    public V8ArrayBuffer(V8 v8, ByteBuffer source) {
        this(v8, Context.getCurrentContext().newObject((Scriptable) v8.js, "ArrayBuffer",
                new Object[]{source.limit()}));
        ByteBuffer from = source.duplicate();
        from.rewind();
        bytes.put(from);
        bytes.rewind();
    }

    V8ArrayBuffer(V8 v8, Object js) {
        super(v8, js);
        bytes = ByteBuffer.wrap(((NativeArrayBuffer) js).getBuffer());
    }

    /** Relative bulk read, as ByteBuffer.get(byte[]). */
    public V8ArrayBuffer get(byte[] dst) {
        bytes.get(dst);
        return this;
    }

    /** The ArrayBuffer's own backing bytes. */
    public byte[] array() {
        return bytes.array();
    }
}
