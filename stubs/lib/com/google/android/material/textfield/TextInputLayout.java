// Stand-in for com.google.android.material.textfield.TextInputLayout (not served here): a vertical android.widget.LinearLayout around its field; the app uses only what LinearLayout already has.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {

    public TextInputLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
