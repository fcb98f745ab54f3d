package uk.brinerix.multiplayerview.videoFeaturesComponents.cast.expandedControllerActivity

import android.content.Context
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import uk.brinerix.multiplayerview.settings.MultiPlayerViewSettings

/**
 * The cast session's full-screen controls (the cast framework's expanded controller), in the
 * app's context wrapper.
 */
class BrightcoveExpandedControllerActivity : ExpandedControllerActivity() {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(MultiPlayerViewSettings.wrapContext(newBase))
    }
}
