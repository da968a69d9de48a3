// Stand-in for Chaquopy's com.chaquo.python.PyException (a Python exception seen from Java;
// Chaquopy is served by no registry here). Only the members the app uses.
package com.chaquo.python;

public class PyException extends RuntimeException {
    public PyException(String message) {
        super(message);
    }
}
