package uk.brinerix.template;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/**
 * Android's own behaviour where Robolectric's shadows differ from it, for the app's host
 * (robolectric.properties names them).
 */
public final class AndroidShadows {

    private AndroidShadows() {
    }

    /** A resource that is no image file, a colour say, decodes to no bitmap. */
    @Implements(BitmapFactory.class)
    public static class BitmapFactoryShadow extends ShadowBitmapFactory {

        @Implementation
        protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
            try {
                return ShadowBitmapFactory.decodeResource(res, id, options);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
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
