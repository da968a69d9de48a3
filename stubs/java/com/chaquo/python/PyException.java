// Stand-in for Chaquopy's com.chaquo.python.PyException (a Python exception seen from Java;
// Chaquopy is served by no registry here). Only the members the app uses. It carries the Python
// message of a Jython 2.7 exception, as "Type: message".
package com.chaquo.python;

public class PyException extends RuntimeException {
    PyException(org.python.core.PyException error) {
        super(org.python.core.Py.formatException(error.type, error.value).trim(), error);
    }
}
