/*
 * Shows a navigation menu in a bottom sheet and turns a menu choice into a broadcast. Selecting an
 * item sends an intent whose action comes from a string resource, with the item id under the extra
 * key "extra", and then closes the sheet. setupDialog inflates the layout and wires the menu
 * listener. When the sheet's container uses BottomSheetBehavior, setupDialog also attaches a
 * callback that dismisses the fragment once the sheet is hidden and shows the close image only
 * while the sheet is more than half expanded. setupDialog sets the close button field before
 * attaching the callback that reads it.
 */
package com.prireria.ipvpack.Fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.navigation.NavigationView;
import com.prireria.ipvpack.R;

public class BottomSheetNavigationFragment extends BottomSheetDialogFragment {

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Dismissing on STATE_HIDDEN ends the fragment when the user swipes the sheet fully
            // away.
            if(newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // slideOffset runs from -1 (hidden) through 0 (collapsed) to 1 (expanded). The close
            // image therefore appears only past the midpoint between collapsed and expanded, for
            // example at 0.6 but not at 0.4.
            if (slideOffset > 0.5) {
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
            }
        }
    };

    private ImageView closeButton;

    public BottomSheetNavigationFragment() {
    }

    public static BottomSheetNavigationFragment newInstance() {
        // The arguments bundle is empty, so no values are passed into the fragment.
        Bundle args = new Bundle();
        BottomSheetNavigationFragment fragment = new BottomSheetNavigationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.bottom_navigation_drawer, null);
        dialog.setContentView(contentView);
        closeButton = contentView.findViewById(R.id.close_image_view);

        NavigationView navigationView = contentView.findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The sheet performs no navigation itself. It only broadcasts the chosen item id,
                // and getActivity() is used here without a null check.
                Intent intent = new Intent(getString(R.string.broadcast_intent_menu_click));
                intent.putExtra("extra",item.getItemId());
                getActivity().sendBroadcast(intent);
                dismiss();
                // Returning false means the NavigationView does not mark the item as selected.
                return false;
            }
        });

        // Reaches the container that the dialog placed the content in. The cast assumes its layout
        // params are CoordinatorLayout params, and the callback is attached only when that
        // container's behavior is a BottomSheetBehavior.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

    }
}
