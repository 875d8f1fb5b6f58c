/*
 * Enlarges a view by 5% over 150 ms when it gains focus, and animates it back to normal size when
 * it loses focus.
 */
package com.garbezo.iptvapp;

import android.view.View;

public final class FocusScaleListener implements View.OnFocusChangeListener {
    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(150L).start();
        } else {
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150L).start();
        }
    }
}
