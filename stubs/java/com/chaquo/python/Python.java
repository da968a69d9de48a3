// Stand-in for Chaquopy's com.chaquo.python.Python (the embedded interpreter's entry point; Chaquopy
// is served by no registry here). Only the members the sandbox run body calls. The interpreter is
// Jython's (org.python:jython-standalone), so the app's Python runs as Python 2.7; the app's Python
// sources (src/main/python) are on the class path, where Jython imports them from.
package com.chaquo.python;

import java.util.Properties;

import org.python.core.PySystemState;
import org.python.core.imp;

public final class Python {
    /** Where the interpreter runs; Chaquopy's Android platform is AndroidPlatform. */
    public abstract static class Platform {
    }

    private static Python instance;

    public final Platform platform;

    private Python(Platform platform) {
        this.platform = platform;
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /** Starts the interpreter once; a second start is refused. */
    public static synchronized void start(Platform platform) {
        if (instance != null) {
            throw new IllegalStateException("Python already started");
        }
        Properties properties = new Properties();
        // No scan of the class path's jars for Java packages, and no site module: the app's
        // Python imports only Python modules.
        properties.setProperty("python.cachedir.skip", "true");
        properties.setProperty("python.import.site", "false");
        PySystemState.initialize(System.getProperties(), properties, new String[0], Python.class.getClassLoader());
        // The platform is only kept here, while Chaquopy's start also takes the interpreter's
        // module path from it.
        instance = new Python(platform);
    }

    public static synchronized Python getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Python is not started");
        }
        return instance;
    }

    /** Imports the named module; a Python error surfaces as PyException. */
    public PyObject getModule(String name) {
        try {
            return new PyObject(imp.importName(name, false));
        } catch (org.python.core.PyException error) {
            throw new PyException(error);
        }
    }
}
