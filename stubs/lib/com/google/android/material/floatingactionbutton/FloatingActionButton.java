// Stand-in for com.google.android.material.floatingactionbutton.FloatingActionButton (not served here): the app uses only what android.widget.Button already has.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FloatingActionButton extends Button {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
