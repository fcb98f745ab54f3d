package uk.brinerix.template.widgets.widgets.views.other

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * A [android.widget.TextView] which presents multiple items in it, which can be clicked.
 * To use it, pass in items using the setFormattedText() method. This class will automatically
 * format strings based on the passed data.
 * */
class MultiItemClickableTextView : AppCompatTextView {

    var onChildClickedListener: OnChildClickedListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Sets and formats the text paramaters ([indicator], [children], etc...), to the View.
     *
     * @param indicator the header item of this text view. This is a non-selectable item, appearing as a header.
     *
     * @param children list of items which can be clicked on.
     *
     * @param childDivider the string between each item in [children].
     *
     * @param indicatorChildrenDivider the string between the [indicator] and the [children].
     *
     * @param underlined if the children are underlined or not.
     *
     * @param useBoldRoot if the [indicator] is bolded or not.
     *
     * @param indicatorColor the color of the text for the indicator.
     *
     * @param childrenColor the color of the text for the children.
     *
     * The above params result in the following formatting...
     *
     * indicator + indicatorChildrenDivider + " " + children joined by childDivider
     *
     * For example...
     *
     * Hello: World | Girl | Planet Earth
     *
     * */
    private fun setFormattedText(
        indicator: String?,
        children: List<String>,
        childDivider: String?,
        indicatorChildrenDivider: String,
        underlined: Boolean,
        useBoldRoot: Boolean,
        indicatorColor: Int,
        childrenColor: Int
    ) {

        // Create the parent string
        val parentChain = "${indicator ?: ""}$indicatorChildrenDivider "

        // Main spannable which gets output to the text view
        var mainText: CharSequence = parentChain

        // Fontify the main text if [useBoldRoot].
        if (useBoldRoot) {
            val bss = StyleSpan(Typeface.BOLD)
            val stringBuilder = SpannableString(mainText)
            stringBuilder.setSpan(bss, 0, mainText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Concatenation keeps the bold span. It covers only the indicator, its divider and the
            // space, e.g. "Hello:" plus " " is bold over 0..7, and later children stay unbolded.
            mainText = TextUtils.concat("", stringBuilder)
        }

        // Create a settable ClickableSpan
        for (i in 0..children.size - 1) {
            val curr = children[i]

            // A clickable span for the current child.
            val clickableSpanFirst: ClickableSpan =
                object : ClickableSpan() {
                    // Clicks report children.indexOf(curr) rather than i, so duplicate titles all
                    // report the position of their first occurrence. With no listener set, a click
                    // only logs a warning.
                    override fun onClick(widget: View) {

                        // First check if an onClickListener is defined.
                        if (onChildClickedListener == null) {
                            Log.w(MultiItemClickableTextView::class.java.name, "No click listener set")
                            return
                        }

                        // Notify the listener about the clicked child.
                        onChildClickedListener!!.onChildClicked(this@MultiItemClickableTextView, curr, children.indexOf(curr))
                    }
                    // Set if the text is underlined or not
                    override fun updateDrawState(ds: TextPaint) {
                        // The super call applies the link color and underline. The next line then
                        // replaces only the underline flag.
                        super.updateDrawState(ds)
                        ds.isUnderlineText = underlined
                    }
                }

            // The span covers the whole child string. An empty child gets a zero-length span and
            // offers nothing to tap.
            val childSpannable = SpannableString(curr)

            // Make the whole child text clickable.
            childSpannable.setSpan(
                clickableSpanFirst, 0, childSpannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The first child follows the trailing space directly. Each later child is preceded by
            // childDivider.
            if (i == 0) {
                mainText = TextUtils.concat(mainText, childSpannable)
            } else {
                mainText = TextUtils.concat(mainText, childDivider ?: "", childSpannable)
            }
        }
        // ClickableSpan's default draw state paints with the link color, so children take
        // childrenColor. The indicator and every childDivider take the plain text color. With an
        // empty children list the loop never runs, and only the indicator, its divider and the
        // trailing space are shown.
        setLinkTextColor(childrenColor)
        setTextColor(indicatorColor)
        text = mainText;
        // ClickableSpan only receives taps when the view uses LinkMovementMethod. Without this
        // line, the children render but clicks never reach onClick.
        movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Sets this [MultiItemClickableTextView]'s text parameters. This uses the [setFormattedText] method
     * internally, setting the useBoldRoot parameter to false automatically.
     *
     * @param indicator the header item of this text view. This is a
     * non-selectable item, appearing as a header.
     *
     * @param children list of items which can be clicked on.
     *
     * @param childDivider the string between each item in [children].
     *
     * @param indicatorChildrenDivider the string between the [indicator] and the [children].
     *
     * @param underlined if the children in this [MultiItemClickableTextView] should be underlined.
     * @param indicatorColor the color of the text for the indicator.
     * @param childrenColor the color of the text for the children.
     * */
    fun setFormattedText(
        indicator: String?,
        children: List<String>,
        childDivider: String?,
        indicatorChildrenDivider: String,
        underlined: Boolean,
        indicatorColor: Int,
        childrenColor: Int
    ) {
        // This public overload always passes false for useBoldRoot, so it never bolds the
        // indicator.
        setFormattedText(
            indicator,
            children,
            childDivider,
            indicatorChildrenDivider,
            underlined,
            false,
            indicatorColor,
            childrenColor
        )
    }

    /**
     *  Interface definition for a callback to be invoked when a child of the [MultiItemClickableTextView] is clicked.
     * */
    interface OnChildClickedListener {

        /**
         * @param view [android.view.View] the text view which was clicked.
         *
         * @param childTitle the child clicked.
         *
         * @param childPosition the position of the child in the list.
         * */
        fun onChildClicked(view: View, childTitle: String, childPosition: Int)
    }

}
