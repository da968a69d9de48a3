package com.galnerio.client.runtime;

import L.w0;

import android.view.View;

public final class InsetsPaddingListener implements L.r_2 {
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingBottom;

    public InsetsPaddingListener(int paddingLeft, int paddingTop, int paddingBottom) {
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
    }

    @Override
    public w0 e(View host, w0 insets) {
        int companion = BootstrapActivity.companion;
        i2.f_2.e("view", host);
        D.d_2 systemInsets = insets.a.f(7);
        i2.f_2.d("getInsets(...)", systemInsets);
        // Each side is base plus inset, e.g. top base 8 with a 24 inset gives 32. It is recomputed
        // from the base each call, so padding never accumulates.
        host.setPadding(
                paddingLeft + systemInsets.a,
                paddingTop + systemInsets.b,
                paddingLeft + systemInsets.c,
                paddingBottom + systemInsets.d
        );
        return insets;
    }
}
