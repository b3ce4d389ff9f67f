// Stand-in for androidx.appcompat.widget.AppCompatCheckBox (not served here): only the members this app calls, on android.widget.CheckBox.
package androidx.appcompat.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class AppCompatCheckBox extends CheckBox {

    public AppCompatCheckBox(Context context) {
        super(context);
    }

    public AppCompatCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSupportButtonTintList(ColorStateList tint) {
        setButtonTintList(tint);
    }
}
