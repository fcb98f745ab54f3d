/*
 * A vertical LinearLayout that stacks an icon drawn as text above a single-line label. Its
 * appearance comes from the IconWithTextButton styleable at construction: the text, colour, asset
 * font path and size of each part are read into fields. Two TextViews are then built from those
 * fields and added in order, icon first. After that, only the icon text, label text and label
 * content description can change, through setters that update the stored field and the live view
 * together.
 */
package uk.brinerix.template.widgets.widgets.views

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import io.github.inflationx.calligraphy3.TypefaceUtils
import uk.brinerix.template.R

class IconWithTextButton(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    private var labelTextView: TextView? = null
    private var iconTextView: TextView? = null

    private var iconText: String? = null
    private var iconTextColor: ColorStateList? = null
    private var iconFontPath: String? = null
    private var iconTextSize: Int = 0

    private var labelText: String? = null
    private var labelContentDescription: String? = null
    private var labelTextColor: ColorStateList? = null
    private var labelFontPath: String? = null
    private var labelTextSize: Int = 0

    init {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }

    /**
     * Secondary constructors delegate to the primary one with zero style attribute and style
     * resource.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            this(context, attrs, defStyleAttr, 0)

    private fun initialize(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        val array = context.obtainStyledAttributes(
            attrs,
            R.styleable.IconWithTextButton,
            defStyleAttr,
            defStyleRes
        )
        try {
            // Indices are positions in the IconWithTextButton styleable array as used here: 0 and
            // 4 are font paths, 1 and 5 texts, 2 and 6 colours, 3 and 7 sizes.
            iconText = array.getString(1)
            iconTextColor = array.getColorStateList(2)
            iconFontPath = array.getString(0)
            // A missing size returns -1, the marker the generators check before applying a size.
            iconTextSize =
                array.getDimensionPixelSize(3, -1)
            labelText = array.getString(5)
            labelTextColor = array.getColorStateList(6)
            labelFontPath = array.getString(4)
            labelTextSize =
                array.getDimensionPixelSize(7, -1)
        } catch (e: Exception) {
            // A failure while reading is only logged: fields already read keep their values and
            // the rest keep their initial ones.
            e.printStackTrace()
        } finally {
            // The TypedArray is recycled in every case, including after a failure.
            array.recycle()
        }
        orientation = VERTICAL
        // labelContentDescription is not read from attributes, so the label has no content
        // description until setLabelContentDescription is called.
        iconTextView = generateIconTextView(iconText, iconTextColor, iconFontPath, iconTextSize)
        labelTextView = generateLabelTextView(
            labelText,
            labelTextColor,
            labelFontPath,
            labelTextSize,
            labelContentDescription
        )
        addView(iconTextView)
        addView(labelTextView)
    }

    private fun generateIconTextView(
        text: String?,
        selector: ColorStateList?,
        fontPath: String?,
        textSize: Int
    ): TextView {
        val textView = TextView(context)
        // Without a font path the TextView keeps its default typeface.
        if (fontPath != null) {
            textView.typeface = TypefaceUtils.load(context.assets, fontPath)
        }
        textView.text = text
        textView.setTextColor(selector)
        // The size is applied in raw pixels because getDimensionPixelSize has already converted
        // it.
        if (textSize != -1) {
            textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                textSize.toFloat())
        }
        textView.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            // convertDp2Px converts as density-independent pixels, truncating the result.
            setMargins(
                0,
                convertDp2Px(context, 6),
                0,
                resources.getDimensionPixelOffset(R.dimen.landing_screen_custom_icon_bottom_margin)
            )
        }
        return textView
    }

    private fun generateLabelTextView(
        text: String?,
        selector: ColorStateList?,
        fontPath: String?,
        textSize: Int,
        contentDescription: String?,
    ): TextView {
        val textView = TextView(context)
        if (fontPath != null) {
            textView.typeface = TypefaceUtils.load(context.assets, fontPath)
        }
        textView.text = text
        textView.contentDescription = contentDescription
        textView.setTextColor(selector)
        // The label shrinks from the given pixel size down to 15 px in 1 px steps to fit; with no
        // size set it keeps the default size and does not auto-size.
        if (textSize != -1) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                textView,
                15,
                textSize,
                1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }
        textView.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
        )
        // One line with an end ellipsis, centred, with no font padding or view padding, keeps the
        // label compact under the icon.
        textView.maxLines = 1
        textView.isSingleLine = true
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.textAlignment = TEXT_ALIGNMENT_CENTER
        textView.includeFontPadding = false
        textView.setLineSpacing(0f, 0.7f)
        textView.setPadding(0, 0, 0, 0)
        return textView
    }

    /**
     * Keeps the field and the view in step; both views already exist once construction finishes.
     */
    fun setIconText(iconText: String?) {
        this.iconText = iconText
        iconTextView?.text = iconText
    }

    fun setLabelText(labelText: String?) {
        this.labelText = labelText
        labelTextView?.text = labelText
    }

    fun setLabelContentDescription(labelContentDescription: String?) {
        this.labelContentDescription = labelContentDescription
        labelTextView?.contentDescription = labelContentDescription
    }

    private fun convertDp2Px(context: Context, dp: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
}
