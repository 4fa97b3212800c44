/*
 * Reports on-screen keyboard height, visibility and landscape orientation by reading IME insets
 * each time window insets are applied to a view. All of the work is done in the constructor, which
 * installs that insets listener.
 */
package com.zendavex.v2;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class KeyboardHeightProvider {
    public KeyboardHeightProvider(Context context, WindowManager windowManager, Window window, View view, KeyboardHeightListener listener) {
        // With no view or no listener, nothing is installed.
        if (view == null || listener == null) {
            return;
        }

        final DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

            int keyboardHeight = imeInsets != null ? imeInsets.bottom : 0;
            // Converts pixels to dp. For example, 840 px at density 2.625 gives 320.
            float densityAdjustedKeyboardHeight = keyboardHeight / displayMetrics.density;

            boolean isKeyboardVisible = keyboardHeight > 0;
            boolean isLandscape = displayMetrics.widthPixels > displayMetrics.heightPixels;

            listener.onKeyboardHeightChanged(densityAdjustedKeyboardHeight, isKeyboardVisible, isLandscape);
            // Returns the insets unchanged rather than consuming them.
            return insets;
        });
    }

    public interface KeyboardHeightListener {
        void onKeyboardHeightChanged(float keyboardHeight, boolean isOpen, boolean isLandscape);
    }
}
