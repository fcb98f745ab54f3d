package se.melravel.tvepg.epg.misc;

import android.content.Context;
import android.widget.ImageView;
import com.squareup.picasso.Picasso;
import se.melravel.tvepg.R;

/**
 * Helpers of the guide's views.
 */
public class EPGUtil {

    private EPGUtil() {
    }

    /**
     * Loads the image at the url into the view, fitted inside width x height pixels; the view
     * shows the placeholder while it loads, and when there is no url.
     */
    public static void loadImageInto(Context context, String url, int width, int height, ImageView imageView) {
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(R.drawable.placeholder_banner);
            return;
        }
        Picasso.get()
                .load(url)
                .placeholder(R.drawable.placeholder_banner)
                .resize(Math.max(width, 1), Math.max(height, 1))
                .centerInside()
                .into(imageView);
    }
}
