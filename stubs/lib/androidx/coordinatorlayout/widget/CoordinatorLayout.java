// Stand-in for androidx.coordinatorlayout.widget.CoordinatorLayout (not served here): only the members this app calls, on android.widget.FrameLayout.
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class CoordinatorLayout extends FrameLayout {

    public CoordinatorLayout(Context context) {
        super(context);
    }

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** What a child does inside the layout (the bottom sheet's behaviour). */
    public abstract static class Behavior<V extends View> {

        public Behavior() {
        }
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {

        private Behavior<?> behavior;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public Behavior<?> getBehavior() {
            return behavior;
        }

        public void setBehavior(Behavior<?> behavior) {
            this.behavior = behavior;
        }
    }
}
