package uk.brinerix.template.mvp.register

import android.content.Intent
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import org.parceler.Parcels
import uk.brinerix.template.models.custom.SettingsItem
import uk.brinerix.template.mvp.settings.staticpages.StaticActivity

/**
 * A link in the register screen's agreement text that opens one of the pages kept in the array
 * (by [SettingsRegisterViewHandler]); nothing while the page is not there yet.
 */
abstract class StaticPageSpan(
    private val pages: Array<SettingsItem?>,
    private val pageIndex: Int,
    private val textView: TextView
) : ClickableSpan() {

    override fun onClick(widget: View) {
        val page = pages.getOrNull(pageIndex) ?: return
        val context = textView.context
        context.startActivity(Intent(context, StaticActivity::class.java).putExtra(StaticActivity.ARG_STATIC, Parcels.wrap(page)))
    }

    override fun updateDrawState(textPaint: TextPaint) {
        super.updateDrawState(textPaint)
        textPaint.isUnderlineText = true
    }
}

class TermsConditionsSpan(pages: Array<SettingsItem?>, textView: TextView) :
    StaticPageSpan(pages, SettingsRegisterViewHandler.TERMS_AND_CONDITIONS, textView)

class PrivacyPolicySpan(pages: Array<SettingsItem?>, textView: TextView) :
    StaticPageSpan(pages, SettingsRegisterViewHandler.PRIVACY_POLICY, textView)
