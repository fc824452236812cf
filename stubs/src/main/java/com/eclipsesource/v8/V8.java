// Stands in for J2V8's V8 runtime over Mozilla Rhino: a Rhino context entered on the creating thread and a
// global scope; the runtime is used and closed on that thread.
package com.eclipsesource.v8;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class V8 extends V8Object {
    private static final V8Object UNDEFINED = new V8Object(null, Undefined.instance) {
        @Override
        public String[] getKeys() {
            return new String[0];
        }
    };

    private final List<Collection<V8Value>> referenceHandlers = new ArrayList<>();

    private V8(Scriptable global) {
        super(null, global);
        v8 = this;
    }

    public static V8 createV8Runtime(String globalAlias) {
        Context cx = ContextFactory.getGlobal().enterContext();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(-1);
        ScriptableObject global = cx.initSafeStandardObjects();
        global.put(globalAlias, global, global);
        return new V8(global);
    }

    public static V8Value getUndefined() {
        return UNDEFINED;
    }

    /** lineNumber is the 0-based line offset of the script's first line. */
    public void executeVoidScript(String script, String scriptName, int lineNumber) {
        Context.getCurrentContext().evaluateString((Scriptable) js, script, scriptName, lineNumber + 1, null);
    }

    /** Every handle made in this runtime from now on is added to handles. */
    public void addReferenceHandler(Collection<V8Value> handles) {
        referenceHandlers.add(handles);
    }

    public void removeReferenceHandler(Collection<V8Value> handles) {
        referenceHandlers.remove(handles);
    }

    void created(V8Value value) {
        for (Collection<V8Value> handles : referenceHandlers) handles.add(value);
    }

    @Override
    public void close() {
        js = null;
        Context.exit();
    }
}
