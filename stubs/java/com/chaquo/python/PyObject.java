// Stand-in for Chaquopy's com.chaquo.python.PyObject (the Java view of a Python object; Chaquopy is
// served by no registry here). Only the member the app calls. The object is one of the Jython 2.7
// interpreter that Python starts.
package com.chaquo.python;

public final class PyObject {
    final org.python.core.PyObject object;

    PyObject(org.python.core.PyObject object) {
        this.object = object;
    }

    /**
     * Calls the Python attribute key with args, each Java argument going in as itself (null as
     * None); a Python error surfaces as PyException.
     */
    public PyObject callAttr(String key, Object... args) {
        org.python.core.PyObject[] pyArgs = new org.python.core.PyObject[args.length];
        for (int i = 0; i < args.length; i++) {
            pyArgs[i] = org.python.core.Py.java2py(args[i]);
        }
        try {
            // This always wraps the result, a Python None as well, whereas Chaquopy's callAttr
            // returns null for None.
            return new PyObject(object.invoke(key, pyArgs));
        } catch (org.python.core.PyException error) {
            throw new PyException(error);
        }
    }
}
