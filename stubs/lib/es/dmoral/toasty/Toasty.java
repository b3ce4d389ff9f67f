// Stand-in for es.dmoral.toasty.Toasty (not served here): only the members this app calls, on android.widget.Toast (plain text toasts, without the library's icons and colours).
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Every method here returns the same plain Toast.makeText toast, so error, info, warning and
 * success look alike in this stub, whereas Toasty gives each kind its own icon and colour.
 */
public class Toasty {

    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    private Toasty() {
    }

    public static Toast error(Context context, int message) {
        return error(context, context.getString(message), Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message) {
        return error(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, int message, int duration) {
        return error(context, context.getString(message), duration);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast info(Context context, int message) {
        return info(context, context.getString(message), Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, CharSequence message) {
        return info(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, int message, int duration) {
        return info(context, context.getString(message), duration);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast warning(Context context, int message, int duration) {
        return Toast.makeText(context, context.getString(message), duration);
    }

    public static Toast success(Context context, int message) {
        return Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT);
    }
}
