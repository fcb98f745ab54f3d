package uk.brinerix.template.widgets

import android.view.Gravity

/**
 * Settings that the host app gives the widgets once (MainActivity sets most of them) and that
 * every widget, adapter and menu reads. Resource ids of 0 and colours of -1 mean "not set".
 */
object Globals {
    /** Text of the "view all" entries of the carousels. */
    @JvmField var viewAllText: String? = null

    /** Text appearance applied to the carousels' and tabs' texts when above 0. */
    @JvmField var textViewStyle: Int = 0

    @JvmField var appBackgroundColor: Int = -1
    @JvmField var bellowTitleBGColor: Int = -1

    /** Drawable behind an item's metadata when above 0. */
    @JvmField var itemBackgroundDrawable: Int = 0
    @JvmField var playlistTabsBackgroundId: Int = 0
    @JvmField var tabBlockLayoutGravity: Int = Gravity.START

    /**
     * Seconds after an asset's availability start during which it shows the "new" badge, and
     * before its end during which it shows the "last chance" badge. Badges show only when both
     * are above 0.
     */
    @JvmField var spanNew: Long = 0
    @JvmField var spanLastChance: Long = 0
    @JvmField var badgeNewId: Int = 0
    @JvmField var badgeLastChanceId: Int = 0

    @JvmField var showSocialIconsOnSideMenu: Boolean = false
    @JvmField var showGridCarouselItemSubtitle: Boolean = true
    @JvmField var hideKeyboardOnScroll: Boolean = false

    @JvmField var placeholderBanner: Int = 0
    @JvmField var placeholderFeatured: Int = 0
    @JvmField var placeholderPoster: Int = 0
    @JvmField var placeholderSquare: Int = 0

    @JvmField var pagerIndicatorStrokeWidth: Int = 0
    @JvmField var pagerIndicatorStrokeColor: Int = 0

    @JvmField var isTablet: Boolean = false
    @JvmField var logoUrl: String? = null
    @JvmField var searchDrawable: Int = 0

    @JvmField var fontNormalPath: String? = null
    @JvmField var fontBoldPath: String? = null
}
