// Stand-in for studio.carbonylgroup.textfieldboxes.ExtendedEditText (not served here): only the members this app calls, on android.widget.EditText.
package studio.carbonylgroup.textfieldboxes;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.EditText;

public class ExtendedEditText extends EditText {

    private String suffix;

    public ExtendedEditText(Context context) {
        super(context);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A unit shown after the typed text; it is drawn, never part of getText(). */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        if (suffix != null && layout != null && (length() > 0 || hasFocus())) {
            int line = layout.getLineCount() - 1;
            canvas.drawText(suffix, getCompoundPaddingLeft() + layout.getLineRight(line),
                    getExtendedPaddingTop() + layout.getLineBaseline(line), getPaint());
        }
    }
}
