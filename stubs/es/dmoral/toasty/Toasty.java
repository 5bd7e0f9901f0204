// Stands in for the Toasty library (es.dmoral.toasty), which no registry here serves.
// Written from the app's calls only: normal, success, error and warning with (Context, CharSequence),
// each returning a plain android Toast of the message (short duration) that the caller shows.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * These return plain toasts, while Toasty colours its toasts and adds an icon for success, error
 * and warning.
 */
public final class Toasty {

    private Toasty() {
    }

    public static Toast normal(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast success(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast warning(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
}
