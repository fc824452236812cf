// Stands in for J2V8's MemoryManager over Mozilla Rhino: releases every handle made after it.
package com.eclipsesource.v8.utils;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Value;
import java.util.ArrayList;
import java.util.List;

public class MemoryManager {
    private final V8 v8;
    private final List<V8Value> handles = new ArrayList<>();

    public MemoryManager(V8 v8) {
        this.v8 = v8;
        v8.addReferenceHandler(handles);
    }

    public void release() {
        v8.removeReferenceHandler(handles);
        for (V8Value handle : handles) handle.close();
        handles.clear();
    }
}
