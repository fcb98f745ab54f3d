package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the old support library's ViewCompat, which Iconify's widgets (IconTextView,
 * IconButton) name and the build leaves out (its resources clash with AndroidX's): the member that
 * they call, on AndroidX's successor, as Jetifier maps it on an Android build.
 */
public class ViewCompat {

    protected ViewCompat() {
    }

    public static boolean isAttachedToWindow(View view) {
        return androidx.core.view.ViewCompat.isAttachedToWindow(view);
    }
}
