/*
 * Models one row of the settings-style screens and maps its type string to the screen it opens and
 * to the string resource of its button. The primary constructor sets the main fields, and each
 * secondary constructor chains into it, then fills the extra fields its callers need. With BEAN
 * serialization, Parceler keeps the values reachable through getter and setter pairs, such as the
 * explicit ones of icon and buttonText.
 */
package uk.brinerix.template.models.custom

import org.parceler.Parcel
import uk.brinerix.template.R
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.profiles.selectprofile.SelectProfileActivity
import uk.brinerix.template.mvp.register.RegisterActivity
import uk.brinerix.template.mvp.settings.about.AboutActivity
import uk.brinerix.template.mvp.settings.changeinfo.ChangeInfoActivity
import uk.brinerix.template.mvp.settings.changeinfo.changepassword.ChangePasswordOrPinOrPinActivity
import uk.brinerix.template.mvp.settings.devicemanagement.DeviceListActivity
import uk.brinerix.template.mvp.settings.language.LanguageListActivity
import uk.brinerix.template.mvp.settings.myaccount.MyAccountActivity
import uk.brinerix.template.mvp.settings.parentalcontrols.ParentalControlsActivity
import uk.brinerix.template.mvp.settings.staticpages.StaticActivity
import uk.brinerix.template.mvp.subscriptionPlans.SubscriptionPlansActivity

/**
 * A row of the settings, account and profile screens: its title, its type (which screen it opens)
 * and, for the static pages, the slug of the page.
 */
@Parcel(Parcel.Serialization.BEAN)
class SettingsItem(
    slug: String?,
    var title: String?,
    var type: String?,
    var iconSrc: String?,
    var appLink: String?,
    var webLink: String?,
    var content: String?
) {
    /** The slug of the static page of the item. */
    var friendlyUrl: String? = slug
    /**
     * Among the constructors, only the secondary ones fill these three; the primary one leaves
     * them null.
     */
    var description: String? = null
    var pageTitle: String? = null
    var contentDescription: String? = null

    /**
     * Private fields with hand-written accessors, so Parceler's BEAN mode and callers reach them
     * only through those methods.
     */
    private var icon: String? = null
    private var buttonText: String? = null

    /**
     * Leaves every field null, type included, so activity gives null and getStringKeyForType gives
     * read_key.
     */
    constructor() : this(null, null, null, null, null, null, null)

    /**
     * No slug is passed, so friendlyUrl stays null; contentDescription is set after the primary
     * constructor has run.
     */
    constructor(title: String?, type: String?, contentDescription: String?) :
        this(null, title, type, null, null, null, null) {
        this.contentDescription = contentDescription
    }

    /**
     * The argument order differs from the three-argument form: description comes second and is set
     * last, after title, type and contentDescription.
     */
    constructor(title: String?, description: String?, type: String?, contentDescription: String?) :
        this(title, type, contentDescription) {
        this.description = description
    }

    /**
     * The only constructor that sets a slug and button text; friendlyUrl takes the slug through
     * the primary constructor.
     */
    constructor(slug: String?, title: String?, type: String?, buttonText: String?, pageTitle: String?, contentDescription: String?) :
        this(slug, title, type, null, null, null, null) {
        this.buttonText = buttonText
        this.pageTitle = pageTitle
        this.contentDescription = contentDescription
    }

    fun getIcon(): String? = icon

    fun setIcon(icon: String?) {
        this.icon = icon
    }

    fun getButtonText(): String? = buttonText

    fun setButtonText(buttonText: String?) {
        this.buttonText = buttonText
    }

    /**
     * The screen the item opens, or null for the items whose screens handle them.
     */
    val activity: Class<*>?
        get() = when (type) {
            // Matching is exact string equality, so "static_type_about", a null type or
            // STATIC_TYPE_DOWNLOADS all fall to else and give null.
            STATIC_TYPE_INFORMATIVE -> StaticActivity::class.java
            STATIC_TYPE_ABOUT -> AboutActivity::class.java
            STATIC_TYPE_LANGUAGE -> LanguageListActivity::class.java
            STATIC_TYPE_MY_ACCOUNT -> MyAccountActivity::class.java
            STATIC_TYPE_LOGIN_LOGOUT -> LoginActivity::class.java
            STATIC_TYPE_REGISTER -> RegisterActivity::class.java
            STATIC_TYPE_MY_PROFILE -> SelectProfileActivity::class.java
            STATIC_TYPE_CHANGE_INFO -> ChangeInfoActivity::class.java
            STATIC_TYPE_CHANGE_PASSWORD -> ChangePasswordOrPinOrPinActivity::class.java
            STATIC_TYPE_PARENTAL_CONTROL -> ParentalControlsActivity::class.java
            STATIC_TYPE_DEVICES_LIST -> DeviceListActivity::class.java
            STATIC_TYPE_MANAGE_SUBSCRIPTIONS -> SubscriptionPlansActivity::class.java
            else -> null
        }

    /**
     * The string of the item's button.
     */
    fun getStringKeyForType(): Int = when (type) {
        // Example: STATIC_TYPE_MY_ACCOUNT and STATIC_TYPE_DOWNLOADS both give visit_key, while
        // STATIC_TYPE_ABOUT or a null type falls to read_key.
        STATIC_TYPE_LOGIN_LOGOUT -> R.string.sign_in_key
        STATIC_TYPE_REGISTER -> R.string.register_key
        STATIC_TYPE_LANGUAGE -> R.string.change_key
        STATIC_TYPE_MY_ACCOUNT, STATIC_TYPE_DOWNLOADS -> R.string.visit_key
        else -> R.string.read_key
    }

    /**
     * Each value spells its own name; type must hold one of these exact strings for activity and
     * getStringKeyForType to match it.
     */
    companion object {
        const val STATIC_TYPE_INFORMATIVE = "STATIC_TYPE_INFORMATIVE"
        const val STATIC_TYPE_ABOUT = "STATIC_TYPE_ABOUT"
        const val STATIC_TYPE_LANGUAGE = "STATIC_TYPE_LANGUAGE"
        const val STATIC_TYPE_MY_ACCOUNT = "STATIC_TYPE_MY_ACCOUNT"
        const val STATIC_TYPE_DOWNLOADS = "STATIC_TYPE_DOWNLOADS"
        const val STATIC_TYPE_LOGIN_LOGOUT = "STATIC_TYPE_LOGIN_LOGOUT"
        const val STATIC_TYPE_REGISTER = "STATIC_TYPE_REGISTER"
        const val STATIC_TYPE_MY_PROFILE = "STATIC_TYPE_MY_PROFILE"
        const val STATIC_TYPE_CHANGE_INFO = "STATIC_TYPE_CHANGE_INFO"
        const val STATIC_TYPE_CHANGE_PASSWORD = "STATIC_TYPE_CHANGE_PASSWORD"
        const val STATIC_TYPE_PARENTAL_CONTROL = "STATIC_TYPE_PARENTAL_CONTROL"
        const val STATIC_TYPE_DEVICES_LIST = "STATIC_TYPE_DEVICES_LIST"
        const val STATIC_TYPE_MANAGE_SUBSCRIPTIONS = "STATIC_TYPE_MANAGE_SUBSCRIPTIONS"
    }
}
