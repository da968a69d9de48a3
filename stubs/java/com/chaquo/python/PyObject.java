// Stand-in for Chaquopy's com.chaquo.python.PyObject (the Java view of a Python object; Chaquopy is
// served by no registry here). Only the member the app calls. No interpreter is attached yet: which
// one runs the sandbox's Python is for the issue that makes the sandbox run; it supplies the objects.
package com.chaquo.python;

public abstract class PyObject {
    /** Calls the Python attribute key with args; a Python error surfaces as PyException. */
    public abstract PyObject callAttr(String key, Object... args);
}
