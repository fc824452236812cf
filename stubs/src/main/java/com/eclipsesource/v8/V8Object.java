// Stands in for J2V8's V8Object over Mozilla Rhino: a handle on a Rhino object.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;

public class V8Object extends V8Value {
    public V8Object(V8 v8) {
        this(v8, Context.getCurrentContext().newObject((Scriptable) v8.js));
    }

    V8Object(V8 v8, Object js) {
        super(v8, js);
    }

    /**
     * The add methods return nothing in this stub, unlike J2V8, where each returns the same
     * V8Object so that calls can be chained.
     */
    public void add(String key, int value) {
        set(key, value);
    }

    public void add(String key, boolean value) {
        set(key, value);
    }

    public void add(String key, double value) {
        set(key, value);
    }

    public void add(String key, String value) {
        set(key, value);
    }

    public void add(String key, V8Value value) {
        set(key, value.js);
    }

    public void addNull(String key) {
        set(key, null);
    }

    /** The object's own enumerable keys. */
    public String[] getKeys() {
        Object[] ids = ((Scriptable) js).getIds();
        String[] keys = new String[ids.length];
        for (int i = 0; i < ids.length; i++) keys[i] = ids[i].toString();
        return keys;
    }

    public int getType(String key) {
        return typeOf(raw(key));
    }

    public Object get(String key) {
        return toJava(v8, raw(key));
    }

    public int getInteger(String key) {
        return (Integer) get(key);
    }

    public double getDouble(String key) {
        return ((Number) get(key)).doubleValue();
    }

    public boolean getBoolean(String key) {
        return (Boolean) get(key);
    }

    public String getString(String key) {
        return (String) get(key);
    }

    public V8Array getArray(String key) {
        return (V8Array) get(key);
    }

    public V8Object getObject(String key) {
        return (V8Object) get(key);
    }

    private Object raw(String key) {
        return ScriptRuntime.getObjectElem((Scriptable) js, key, Context.getCurrentContext());
    }

    private void set(String key, Object value) {
        ScriptRuntime.setObjectElem((Scriptable) js, key, value, Context.getCurrentContext());
    }
}
