/*
 * Finds the player view by ID under a nullable root, searching again on every access.
 */
package uk.brinerix.template.mvp.player.playerViewComponents

import android.view.View

import uk.brinerix.template.R

class PlayerLayoutComponents(val rootView: View?) {

    val playerView: View?
        get() = rootView?.findViewById(R.id.player_view)

}
