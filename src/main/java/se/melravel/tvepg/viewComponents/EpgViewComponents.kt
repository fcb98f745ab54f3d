/*
 * Gives an EPG screen one view of its widgets and view model, whatever layout backs it. The
 * companion factory inflates one of three data-binding layouts and wraps the binding in the
 * matching implementation: phone or tablet for EPGA, and a single layout for EPGB. Callers then
 * reach widgets through the properties. rootView always follows the binding's root, and
 * findViewByStringId searches under it by resource name.
 */
package se.melravel.tvepg.viewComponents

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

import se.melravel.tvepg.R
import se.melravel.tvepg.databinding.ActivityEpgBinding
import se.melravel.tvepg.databinding.ActivityEpgNewBinding
import se.melravel.tvepg.databinding.ActivityEpgTabletBinding
import se.melravel.tvepg.viewmodel.EPGMainViewModel

import uk.brinerix.multiplayerview.MultiPlayerView

interface EpgViewComponents{
    enum class EpgType{
        EPGA,EPGB
    }
    companion object {
        /**
         * isTabletLayout is only consulted for EPGA; EPGB uses the same layout on every device.
         */
        fun createEpgViewComponents(activity: Activity?, isTabletLayout:Boolean, epgType:EpgType): EpgViewComponents {
            return when (epgType) {
                EpgType.EPGA ->{
                    if (!isTabletLayout) {
                        // Inflated with no parent and attachToRoot false, so the caller must
                        // attach binding.root itself. The cast expects the binding class generated
                        // for this layout; any other class throws ClassCastException.
                        val viewB = DataBindingUtil.inflate<ViewDataBinding>(
                            LayoutInflater.from(activity), R.layout.activity_epg, null, false
                        )
                        EpgAMobileViewComponents(viewB as ActivityEpgBinding)
                    } else {
                        val viewB = DataBindingUtil.inflate<ViewDataBinding>(
                            LayoutInflater.from(activity), R.layout.activity_epg_tablet, null, false
                        )
                        EpgATabletViewComponents(viewB as ActivityEpgTabletBinding)
                    }
                }
                EpgType.EPGB -> {
                    val viewB = DataBindingUtil.inflate<ViewDataBinding>(
                        LayoutInflater.from(activity), R.layout.activity_epg_new, null, false
                    )
                    EpgBViewComponents(viewB as ActivityEpgNewBinding)
                }
            }
        }
    }
    val epgViewModel: EPGMainViewModel
    val btnFavoriteIcon: TextView
    val playerView: MultiPlayerView
    val playerLoadingPb: ProgressBar
    fun setFavouritesStr(favouriteStr: String)
    val imageSpaceReserver: ImageView
    val settingsBt : TextView
    /**
     * May be null, in which case rootView is null and findViewByStringId returns null.
     */
    val binding: ViewDataBinding?
    val expandPlayerTv: TextView
    val castRootLayout: FrameLayout
    val castState: TextView
    val castImage: ImageView
    val genres: LinearLayout
    // Resolves the view whose resource id has the given name.
    fun <T : View?> findViewByStringId(
        idStr: String,
        rootView: View? = this.rootView
    ): T? {
        // A null root gives null. For a name with no matching id, getIdentifier yields 0, so the
        // lookup runs with id 0. T is chosen by the caller and is not checked here.
        return rootView?.resources?.getIdentifier(
            idStr,
            "id",
            rootView.context?.packageName
        )?.let { rootView.findViewById(it) }
    }
    /**
     * Read from binding on every access, so it never goes stale if the implementation swaps its
     * binding.
     */
    val rootView: View?
        get() = binding?.root
}
