package uk.brinerix.template.mvp.player.playerViewComponents

import android.view.View

import uk.brinerix.template.R

class PlayerLayoutComponents(val rootView: View?) {

    /**
     * Returns null when rootView is null or holds no player_view.
     */
    fun getPlayerView(): View? {
        return rootView?.findViewById(R.id.player_view)
    }

}
