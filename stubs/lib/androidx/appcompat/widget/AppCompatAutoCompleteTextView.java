// Stand-in for androidx.appcompat.widget.AppCompatAutoCompleteTextView (not served here): the app uses only what android.widget.AutoCompleteTextView already has.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AppCompatAutoCompleteTextView extends AutoCompleteTextView {

    public AppCompatAutoCompleteTextView(Context context) {
        super(context);
    }

    public AppCompatAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
