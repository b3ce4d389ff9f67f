// Stand-in for androidx.appcompat.widget.AppCompatImageButton (not served here): the app uses only what android.widget.ImageButton already has.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class AppCompatImageButton extends ImageButton {

    public AppCompatImageButton(Context context) {
        super(context);
    }

    public AppCompatImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
