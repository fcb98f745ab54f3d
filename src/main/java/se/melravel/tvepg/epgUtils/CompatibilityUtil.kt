package se.melravel.tvepg.epgUtils

import android.content.Context

import se.melravel.tvepg.R

object CompatibilityUtil {

    /**
     * A tablet is a screen of at least 600dp on its shortest side (the resources' isTablet). No
     * context counts as a phone.
     */
    @JvmStatic
    fun isTablet(context: Context?): Boolean {
        return context?.resources?.getBoolean(R.bool.isTablet) ?: false
    }
}
