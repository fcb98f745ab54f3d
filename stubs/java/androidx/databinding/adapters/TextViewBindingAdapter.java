package androidx.databinding.adapters;

import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

/*
 * Stand-in for TextViewBindingAdapter of androidx.databinding's adapters (databinding-adapters,
 * which no registry here serves): the android:text binding, which leaves the view alone when it
 * already shows the same text, so that a rebind keeps the cursor and the selection of an edit
 * field.
 */
public class TextViewBindingAdapter {

    public static void setText(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        boolean same = text == null ? old.length() == 0
                : !(text instanceof Spanned) && TextUtils.equals(text, old);
        if (!same) {
            view.setText(text);
        }
    }
}
