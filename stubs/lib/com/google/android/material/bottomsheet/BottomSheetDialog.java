// Stand-in for com.google.android.material.bottomsheet.BottomSheetDialog (not served here; the app never names it, BottomSheetDialogFragment makes it): an android.app.Dialog at the bottom of the screen whose content sits in a sheet inside a CoordinatorLayout, the sheet carrying a BottomSheetBehavior.
package com.google.android.material.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

class BottomSheetDialog extends Dialog {

    BottomSheetDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void setContentView(View view) {
        CoordinatorLayout container = new CoordinatorLayout(getContext());
        FrameLayout sheet = new FrameLayout(getContext());
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        params.setBehavior(new BottomSheetBehavior<FrameLayout>());
        sheet.addView(view);
        container.addView(sheet, params);
        super.setContentView(container);

        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
    }
}
