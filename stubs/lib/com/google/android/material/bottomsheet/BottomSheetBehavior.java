// Stand-in for com.google.android.material.bottomsheet.BottomSheetBehavior (not served here): only the members this app calls. The sheet always stays open: there is no drag gesture, so no state change is ever reported.
package com.google.android.material.bottomsheet;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class BottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public static final int STATE_HIDDEN = 5;

    private BottomSheetCallback callback;

    public BottomSheetBehavior() {
    }

    public void setBottomSheetCallback(BottomSheetCallback callback) {
        this.callback = callback;
    }

    public abstract static class BottomSheetCallback {

        public abstract void onStateChanged(@NonNull View bottomSheet, int newState);

        public abstract void onSlide(@NonNull View bottomSheet, float slideOffset);
    }
}
