/*
 * Hosts one live video player inside this fragment, choosing which player fragment to show from
 * the layout type passed in its arguments or, if none is passed, from the app settings.
 * newInstance packs the channel, option, position and source flags into a Bundle; onCreateView
 * unpacks them into fields and injectPlayerFragment places the chosen child under a fixed tag.
 * That tag lets onWindowFocusChanged find the current child and forward focus changes to it.
 * Companion helpers also handle immersive full screen and turn channel contents into player items.
 */
package uk.brinerix.template.mvp.liveplayer

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.parceler.Parcels
import uk.brinerix.template.R
import uk.brinerix.template.databinding.FragmentLivePlayerBinding
import uk.brinerix.template.models.custom.PlayerContent
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Options
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.liveplayer.players.LivePlayerDFragment
import uk.brinerix.template.mvp.liveplayer.players.LivePlayerFFragment
import uk.brinerix.template.mvp.liveplayer.players.PlayerFragment
import java.util.Locale

class LivePlayerFragment : Fragment() {
    /**
     * Set from the arguments in onCreateView; it becomes -1 when ARG_CHANNEL is absent, and
     * getLivePlayer treats -1 as having no channel.
     */
    private var channelId = 0
    private var isFromEpg = false
    private var menuOption: Options? = null
    private var isFromAutoPlay = false
    /**
     * Becomes -1 when no last position was passed.
     */
    private var lastPlayedPos: Long = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val binding = DataBindingUtil.inflate<ViewDataBinding>(layoutInflater,
                R.layout.fragment_live_player, container, false) as FragmentLivePlayerBinding

        if (arguments != null) {
            // The literal key has the same value as ARG_OPTION, so it reads what newInstance
            // wrapped with Parcels.wrap.
            menuOption = Parcels.unwrap(requireArguments().getParcelable("ARG_OPTION")) as Options?
            val type = requireArguments().getString(ARG_PLAYER_LAYOUT, BasePresenter.getInstance().appSettings?.playerLayouts?.channels?.type)
            channelId = requireArguments().getInt(ARG_CHANNEL, -1)
            lastPlayedPos = requireArguments().getLong(ARG_LAST_PLAYED_POS, -1)
            isFromEpg = requireArguments().getBoolean(ARG_IS_FROM_EPG)
            isFromAutoPlay = requireArguments().getBoolean(ARG_IS_FROM_AUTO_PLAY)

            // PlayerFragment receives this lowercased string as its layout type, not the raw
            // argument.
            val typeOfPlayer = type.lowercase()
            // The child fragment manager restores a tagged child after the view is recreated, so a
            // new player is injected only when no child with that tag exists; otherwise a second
            // player would replace the restored one.
            if (childFragmentManager.findFragmentByTag(CURRENT_FRAGMENT) == null)
                injectPlayerFragment(getLivePlayer(typeOfPlayer))
        } else {
            // Without arguments there is nothing to play, so the screen is left straight away.
            this.activity?.onBackPressed()
        }
        return binding.root
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * For example, "LIVE_PLAYER_F" with channelId -1 matches "live_player_f" and builds
     * LivePlayerFFragment from menuOption; with channelId 7 it builds it from the channel id
     * instead. Unknown types fall back to PlayerFragment, the same as the four named layouts.
     */
    private fun getLivePlayer(typeOfPlayer: String): Fragment {
        return when (typeOfPlayer.lowercase(Locale.ROOT)) {
            "player_layout_a", "player_layout_b", "player_layout_c", "player_layout_d" -> PlayerFragment.newInstance(menuOption, typeOfPlayer, channelId, lastPlayedPos, isFromEpg, isFromAutoPlay)
            "live_player_f"                                                            ->
                if(channelId==-1)
                    LivePlayerFFragment.newInstance(menuOption)
                else{
                    LivePlayerFFragment.newInstance(channelId)
                }

            "live_player_d"                                                            -> if(channelId==-1)
                LivePlayerDFragment.newInstance(menuOption)
            else{
                LivePlayerDFragment.newInstance(channelId)
            }
            else                                                                       -> PlayerFragment.newInstance(menuOption, typeOfPlayer, channelId, lastPlayedPos, isFromEpg, isFromAutoPlay)
        }
    }

    /**
     * A null fragment is ignored; otherwise it replaces whatever is in live_player_layout and is
     * tagged so that later lookups find it. The transaction is recorded on the child back stack as
     * "livePlayer".
     */
    protected fun injectPlayerFragment(fragment: Fragment?) {
        fragment?.let {
            childFragmentManager.beginTransaction()
                .replace(R.id.live_player_layout, it, CURRENT_FRAGMENT)
                .addToBackStack("livePlayer")
                .commit()
        }

    }

    /**
     * Forwards the focus change to the current child according to its type; when there is no
     * child, the null check leaves nothing to call.
     */
    fun onWindowFocusChanged(hasFocus: Boolean) {
        val current: Fragment? = childFragmentManager.findFragmentByTag(CURRENT_FRAGMENT)

        when {
            (current is PlayerFragment) || current == null -> {
                (current as? PlayerFragment)?.onWindowFocusChanged(hasFocus)
            }

            current is LivePlayerDFragment                 -> current.onWindowFocusChanged(hasFocus)
            current is LivePlayerFFragment -> current.onWindowFocusChanged(hasFocus)
        }
    }

    /**
     * On entering picture-in-picture, it hides the action bar and makes the toolbar and app bar
     * transparent, using white when the activity or its resources are missing. On leaving, it only
     * calls super.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        if (isInPictureInPictureMode) {
                ((activity as? AppCompatActivity)?.supportActionBar).let {
                    it?.hide()
                    it?.setBackgroundDrawable(ColorDrawable(this.activity?.resources?.getColor(R.color.transparent) ?: Color.WHITE))
                }
                this.activity?.findViewById<View>(R.id.app_bar_layout)?.elevation = 0.1f
                this.activity?.findViewById<View>(R.id.toolbar).let {
                    it?.setBackgroundColor(this.activity?.resources?.getColor(R.color.transparent) ?: Color.WHITE)
                }
                this.activity?.findViewById<View>(R.id.app_bar_layout).let {
                    it?.setBackgroundColor(this.activity?.resources?.getColor(R.color.transparent) ?: Color.WHITE)
                }

        } else
            super.onPictureInPictureModeChanged(false)
    }

    companion object {

        @JvmStatic
        fun newInstance(option: Options?, playerLayout: String?, channelId: Int, lastPlayedPos: Long, isFromEpg: Boolean, isFromAutoPlay: Boolean): LivePlayerFragment {
            val fragment = LivePlayerFragment()
            val args = Bundle()
            args.putParcelable(ARG_OPTION, Parcels.wrap(option))
            args.putString(ARG_PLAYER_LAYOUT, playerLayout)
            args.putInt(ARG_CHANNEL, channelId)
            args.putLong(ARG_LAST_PLAYED_POS, lastPlayedPos)
            args.putBoolean(ARG_IS_FROM_EPG, isFromEpg)
            args.putBoolean(ARG_IS_FROM_AUTO_PLAY, isFromAutoPlay)
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun goFullScreen(activity: FragmentActivity?) {
            // Does nothing for a null activity.
            if (activity == null) return
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // Hides both the status bar and the navigation bar while keeping the layout stable.
            // With immersive sticky, a swipe shows the bars only for a moment before they hide
            // again.
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }

        @JvmStatic
        fun getPlayerContentsFrom(contents: List<Contents?>?): ArrayList<PlayerContent> {
            val playerContents = ArrayList<PlayerContent>()
            contents?.filterNotNull()?.forEach {
                val playerContent = PlayerContent(it.id.toString(),
                        if (it.image == null) "no image" else it.image.imageUrl, it.name,
                        it.playlistId, "live", true,
                        false, false, it)
                playerContent.scheduling = it.scheduling
                playerContent.video = it.getStreamFromType("live")
                playerContents.add(playerContent)
            }
            return playerContents
        }

        /**
         * Bundle keys shared by newInstance and onCreateView; CURRENT_FRAGMENT is the tag for the
         * injected player child.
         */
        const val ARG_CHANNEL = "ARG_CHANNEL"
        const val ARG_OPTION = "ARG_OPTION"
        const val ARG_PLAYER_LAYOUT = "ARG_PLAYER_LAYOUT"
        const val ARG_IS_FROM_EPG = "ARG_IS_FROM_EPG"
        const val ARG_IS_FROM_AUTO_PLAY = "ARG_IS_FROM_AUTO_PLAY"
        const val CURRENT_FRAGMENT = "CURRENT_FRAGMENT"
        const val ARG_LAST_PLAYED_POS = "ARG_LAST_PLAYED_POS"

        const val ARG_PLAYER_TYPE = "ARG_PLAYER_TYPE"
        const val ARG_POSITION_TO_PLAY = "ARG_POSITION_TO_PLAY"
    }
}
