// Stand-in for Chaquopy's com.chaquo.python.Python (the embedded interpreter's entry point; Chaquopy
// is served by no registry here). Only the members the sandbox run body calls. No interpreter is
// attached yet (which one runs the sandbox's Python is for the issue that makes the sandbox run), so
// getModule finds no module and raises, as Chaquopy does for a module that is not there.
package com.chaquo.python;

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
        instance = new Python(platform);
    }

    public static synchronized Python getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Python is not started");
        }
        return instance;
    }

    /** Imports the named module. */
    public PyObject getModule(String name) {
        throw new PyException("ModuleNotFoundError: No module named '" + name + "'");
    }
}
