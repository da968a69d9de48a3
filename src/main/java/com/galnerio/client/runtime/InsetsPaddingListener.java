/*
 * Pads a view by fixed base amounts plus the current system bar insets, so content clears the
 * status and navigation bars while keeping its own margins. The insets are returned unconsumed, so
 * they still reach child views.
 */
package com.galnerio.client.runtime;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    /**
     * Applied to both left and right: 16 with a 24-pixel right bar inset gives a right padding of
     * 40.
     */
    public final int paddingHorizontal;
    public final int paddingTop;
    public final int paddingBottom;

    public InsetsPaddingListener(int paddingHorizontal, int paddingTop, int paddingBottom) {
        this.paddingHorizontal = paddingHorizontal;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View host, WindowInsetsCompat insets) {
        Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        host.setPadding(
                paddingHorizontal + systemInsets.left,
                paddingTop + systemInsets.top,
                paddingHorizontal + systemInsets.right,
                paddingBottom + systemInsets.bottom
        );
        return insets;
    }
}
