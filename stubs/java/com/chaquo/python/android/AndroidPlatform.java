// Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform (the interpreter's Android
// platform; Chaquopy is served by no registry here). Only the constructor the app calls.
package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

public class AndroidPlatform extends Python.Platform {
    public final Context context;

    public AndroidPlatform(Context context) {
        this.context = context.getApplicationContext();
    }
}
