// Stands in for J2V8's V8Array over Mozilla Rhino: a handle on a Rhino array (or typed array).
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;

public class V8Array extends V8Object {
    public V8Array(V8 v8) {
        this(v8, Context.getCurrentContext().newArray((Scriptable) v8.js, 0));
    }

    V8Array(V8 v8, Object js) {
        super(v8, js);
    }

    public int length() {
        return ScriptRuntime.toInt32(ScriptableObject.getProperty((Scriptable) js, "length"));
    }

    /**
     * Returns nothing here, while J2V8's push returns the array so calls can be chained.
     */
    public void push(Object value) {
        ScriptRuntime.setObjectIndex((Scriptable) js, length(), toJS(value), Context.getCurrentContext());
    }

    public int getType(int index) {
        return typeOf(raw(index));
    }

    public Object get(int index) {
        return toJava(v8, raw(index));
    }

    public int getInteger(int index) {
        return (Integer) get(index);
    }

    public double getDouble(int index) {
        return ((Number) get(index)).doubleValue();
    }

    public boolean getBoolean(int index) {
        return (Boolean) get(index);
    }

    public String getString(int index) {
        return (String) get(index);
    }

    public byte getByte(int index) {
        return ((Number) get(index)).byteValue();
    }

    public V8Array getArray(int index) {
        return (V8Array) get(index);
    }

    public V8Object getObject(int index) {
        return (V8Object) get(index);
    }

    private Object raw(int index) {
        return ScriptRuntime.getObjectIndex((Scriptable) js, index, Context.getCurrentContext());
    }
}
