// Stand-in for com.google.android.material.bottomappbar.BottomAppBar (not served here): the app uses only what android.widget.Toolbar already has.
package com.google.android.material.bottomappbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toolbar;

public class BottomAppBar extends Toolbar {

    public BottomAppBar(Context context) {
        super(context);
    }

    public BottomAppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
