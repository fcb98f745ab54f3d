package uk.brinerix.template.mvp.screensaver

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.ImageUtils

/**
 * The screensaver that a screen opens after the configured time without use: the settings'
 * screensaver image over the whole screen, until the user touches the screen or presses a key.
 * It is no [uk.brinerix.template.mvp.base.BaseActivity], so it starts no screensaver itself.
 */
class ScreensaverActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screensaver)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        BasePresenter.getInstance().getScreensaverInfo()?.image?.let { imageUrl ->
            ImageUtils.setImage(findViewById<ImageView>(R.id.screensaver_iv), imageUrl)
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        finish()
    }
}
