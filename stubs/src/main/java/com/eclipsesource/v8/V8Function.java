// Stands in for J2V8's V8Function over Mozilla Rhino: a Java callback registered as a JS function.
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

public class V8Function extends V8Object {
    public V8Function(V8 v8, JavaCallback callback) {
        super(v8, function(v8, callback));
    }

    V8Function(V8 v8, Object js) {
        super(v8, js);
    }

    /** A Java exception thrown by the callback is thrown into the script, where try/catch can catch it. */
    private static BaseFunction function(V8 v8, JavaCallback callback) {
        Scriptable global = (Scriptable) v8.js;
        return new BaseFunction(global, ScriptableObject.getFunctionPrototype(global)) {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                try {
                    V8Array parameters = new V8Array(v8, cx.newArray(global, args.clone()));
                    return V8Value.toJS(callback.invoke(new V8Object(v8, thisObj), parameters));
                } catch (RhinoException e) {
                    throw e;
                } catch (Exception e) {
                    throw new WrappedException(e);
                }
            }
        };
    }
}
