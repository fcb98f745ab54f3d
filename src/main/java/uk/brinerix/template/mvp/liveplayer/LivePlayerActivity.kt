package uk.brinerix.template.mvp.liveplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.widget.Toolbar
import org.parceler.Parcels
import uk.brinerix.template.R
import uk.brinerix.template.callbacks.LoadingCallback
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BaseActivity
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.SharedPreferencesUtils

/**
 * A live channel played full screen, outside the main screen: it hosts a [LivePlayerFragment]
 * with the channel's menu option, the player layout, the channel and where to start. On leaving
 * through [handleBackPress] it hands the last channel and position back to whoever opened it.
 */
class LivePlayerActivity : BaseActivity(), LoadingCallback {

    private val livePlayerFragment: LivePlayerFragment?
        get() = supportFragmentManager.findFragmentById(R.id.live_player_container) as? LivePlayerFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_player)
        setupActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = ""

        if (savedInstanceState == null) {
            val option = Parcels.unwrap<Options>(intent.getParcelableExtra<Parcelable>(LivePlayerFragment.ARG_OPTION))
            val playerLayout = intent.getStringExtra(LivePlayerFragment.ARG_PLAYER_LAYOUT)
                ?: BasePresenter.getInstance().appSettings?.playerLayouts?.channels?.type
            val fragment = LivePlayerFragment.newInstance(
                option,
                playerLayout,
                intent.getIntExtra(LivePlayerFragment.ARG_CHANNEL, -1),
                intent.getLongExtra(LivePlayerFragment.ARG_LAST_PLAYED_POS, -1L),
                intent.getBooleanExtra(LivePlayerFragment.ARG_IS_FROM_EPG, false),
                intent.getBooleanExtra(LivePlayerFragment.ARG_IS_FROM_AUTO_PLAY, false)
            )
            supportFragmentManager.beginTransaction()
                .replace(R.id.live_player_container, fragment)
                .commit()
        }
    }

    /**
     * The live players report their loading here; the indicator shows over the player.
     */
    override fun setIsLoading(isLoading: Boolean) {
        findViewById<View>(R.id.loading_pb)?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        livePlayerFragment?.onWindowFocusChanged(hasFocus)
    }

    /**
     * Leaves the player: the opener gets RESULT_OK with the channel last played and the position
     * reached (-1 when unknown).
     */
    fun handleBackPress(channelId: String, playbackPosition: Long) {
        setResult(Activity.RESULT_OK, Intent()
            .putExtra(LivePlayerFragment.ARG_CHANNEL, channelId)
            .putExtra(LivePlayerFragment.ARG_LAST_PLAYED_POS, playbackPosition))
        SharedPreferencesUtils.setOnLivePlayerActivityBackPress(true)
        finish()
    }

    companion object {

        @JvmStatic
        fun getIntentFromData(
            context: Context,
            option: Options?,
            playerLayout: String?,
            channelId: Int,
            seekTime: Long,
            isFromEpg: Boolean,
            isFromAutoPlay: Boolean
        ): Intent = Intent(context, LivePlayerActivity::class.java)
            .putExtra(LivePlayerFragment.ARG_OPTION, Parcels.wrap(option))
            .putExtra(LivePlayerFragment.ARG_PLAYER_LAYOUT, playerLayout)
            .putExtra(LivePlayerFragment.ARG_CHANNEL, channelId)
            .putExtra(LivePlayerFragment.ARG_LAST_PLAYED_POS, seekTime)
            .putExtra(LivePlayerFragment.ARG_IS_FROM_EPG, isFromEpg)
            .putExtra(LivePlayerFragment.ARG_IS_FROM_AUTO_PLAY, isFromAutoPlay)

        /**
         * With a requestCode of 0 or more the opener gets the result of [handleBackPress].
         */
        @JvmStatic
        fun startActivity(
            activity: Activity?,
            option: Options?,
            playerLayout: String?,
            channelId: Int,
            seekTime: Long,
            requestCode: Int,
            isFromEpg: Boolean
        ) {
            activity ?: return
            val intent = getIntentFromData(activity, option, playerLayout, channelId, seekTime, isFromEpg, false)
            if (requestCode >= 0) activity.startActivityForResult(intent, requestCode) else activity.startActivity(intent)
        }

        /**
         * The channel in the app's channel player layout, with no menu option.
         */
        @JvmStatic
        fun startActivity(activity: Activity?, channelId: Int, seekTime: Long) {
            startActivity(activity, null, BasePresenter.getInstance().appSettings?.playerLayouts?.channels?.type,
                channelId, seekTime, -1, false)
        }
    }
}
