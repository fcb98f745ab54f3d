/*
 * Shows an update prompt styled from the shared presenter singleton. Orientation, logo and
 * background come from presenter extensions. The three texts are resolved through
 * presenter.loadString and set as binding variables. The only action hands off to
 * AppUtils.openPlayStore.
 */
package uk.brinerix.template.mvp.update

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import uk.brinerix.template.R
import uk.brinerix.template.databinding.ActivityUpdateBinding
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.base.getOrientation
import uk.brinerix.template.mvp.base.setBackground
import uk.brinerix.template.mvp.base.setLogo
import uk.brinerix.template.utils.AppUtils

class UpdateActivity : AppCompatActivity() {

    lateinit var binding: ActivityUpdateBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = BasePresenter.getInstance()
        // Orientation is requested before the layout is inflated, so the screen is set up in the
        // presenter's chosen orientation from the start.
        requestedOrientation = presenter.getOrientation()
        binding = DataBindingUtil.setContentView(this, R.layout.activity_update)
        presenter.setLogo(binding.landingScreenLogoImageView)
        presenter.setBackground(binding.backgroundLayout.backgroundIv)
        // Texts (data binding variable ids: title, message, button label)
        binding.setVariable(241, presenter.loadString(getString(R.string.update_app_title)))
        binding.setVariable(244, presenter.loadString(getString(R.string.update_app_message)))
        binding.setVariable(94, presenter.loadString(getString(R.string.update_app_go_to_store)))
        // Click listener
        binding.goToStoreBt.setOnClickListener {
            AppUtils.openPlayStore(this)
        }
    }
}
