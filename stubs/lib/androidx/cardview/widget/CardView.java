// Stand-in for androidx.cardview.widget.CardView (not served here): only the members this app calls, on android.widget.FrameLayout.
package androidx.cardview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The card's colour is its background colour. */
    public void setCardBackgroundColor(int color) {
        setBackgroundColor(color);
    }
}
