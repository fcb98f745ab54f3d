package uk.brinerix.template.mvp.liveplayer.players

import android.app.Activity
import android.widget.Toast
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter

/**
 * Tells the user that the live stream failed to play, in the app's language. Without an activity
 * or a presenter nothing is shown.
 */
fun showStreamError(activity: Activity?, presenter: BasePresenter?) {
    activity ?: return
    presenter ?: return
    Toast.makeText(activity, presenter.loadString(activity.getString(R.string.player_stream_error_key)), Toast.LENGTH_LONG).show()
}
