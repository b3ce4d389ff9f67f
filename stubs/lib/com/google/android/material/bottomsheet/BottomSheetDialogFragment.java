// Stand-in for com.google.android.material.bottomsheet.BottomSheetDialogFragment (not served here): only the members this app calls, on android.app.DialogFragment; its dialog is a bottom sheet whose content the subclass sets in setupDialog.
package com.google.android.material.bottomsheet;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

public class BottomSheetDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new BottomSheetDialog(getActivity(), getTheme());
        // The app sets no style, so the fragment's style is always STYLE_NORMAL.
        setupDialog(dialog, STYLE_NORMAL);
        return dialog;
    }

    /** Subclasses fill the dialog here (called once the dialog exists, before it shows). */
    public void setupDialog(Dialog dialog, int style) {
    }

    public void show(FragmentManager manager, String tag) {
        show(manager.framework(), tag);
    }
}
