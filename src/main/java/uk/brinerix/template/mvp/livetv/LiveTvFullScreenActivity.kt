/*
 * Opens the live TV menu option full screen: startActivity wraps the option into the intent, and
 * onCreate unwraps it and puts a LiveTvFullScreenFragment for it in the container.
 */
package uk.brinerix.template.mvp.livetv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import org.parceler.Parcels
import uk.brinerix.template.R
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BaseActivity

/**
 * The live TV menu option shown full screen: the channels on now, over the channel that plays,
 * in a [LiveTvFullScreenFragment]. Without a menu option it closes.
 */
class LiveTvFullScreenActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val option = Parcels.unwrap<Options>(intent.getParcelableExtra<Parcelable>(ARG_OPTION))
        // A missing option finishes the activity before any layout is set.
        if (option == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_live_tv_full_screen)
        // Only on first creation; after a configuration change the fragment manager restores the
        // fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.live_tv_full_screen_container, LiveTvFullScreenFragment.newInstance(option))
                .commit()
        }
    }

    companion object {
        private const val ARG_OPTION = "ARG_OPTION"

        @JvmStatic
        fun startActivity(activity: Activity?, option: Options?) {
            activity ?: return
            // A null option is still sent; the new activity then closes itself.
            activity.startActivity(Intent(activity, LiveTvFullScreenActivity::class.java).putExtra(ARG_OPTION, Parcels.wrap(option)))
        }
    }
}
