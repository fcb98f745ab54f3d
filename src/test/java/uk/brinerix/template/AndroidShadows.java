package uk.brinerix.template;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Android's own behaviour where Robolectric's shadows differ from it, for the app's host
 * (robolectric.properties names them, with AndroidBitmapFactory).
 */
public final class AndroidShadows {

    private AndroidShadows() {
    }

    /** A toast can be made without a text. */
    @Implements(Toast.class)
    public static class ToastShadow extends ShadowToast {

        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }
}
