// Stands in for J2V8's JavaCallback (run over Mozilla Rhino by V8Function).
package com.eclipsesource.v8;

public interface JavaCallback {
    /** Returns null, a boxed number or boolean, a String or a V8Value (V8.getUndefined() for undefined). */
    Object invoke(V8Object receiver, V8Array parameters);
}
