/*
 * Data binding adapters that set the side and top margins of login form views whenever their bound
 * attribute changes, reading margin sizes from dimension resources through the application
 * context. The bound text value is never used; it only triggers the adapter. Each adapter casts
 * the view's current layout params to the parent type it expects and does nothing if the cast
 * fails. The password field gets margins only on phones and the password layout only on tablets,
 * while the user name field and login button get them on every device.
 */
package uk.brinerix.template.mvp.login

import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.databinding.BindingAdapter

import com.google.android.material.textfield.TextInputLayout

import uk.brinerix.template.App
import uk.brinerix.template.R

object LoginUtils {
    /**
     * getDimension returns pixels as a Float, which toInt truncates.
     */
    private fun getSmallMargins(): Int {
        return App.instance.applicationContext.resources.getDimension(R.dimen.login_form_small_margin).toInt()
    }

    @JvmStatic
    @BindingAdapter("setMarginsForUserName")
    fun setMarginsForUserName(userNameEditText: EditText, text: String?) {
        val params = userNameEditText.layoutParams as? FrameLayout.LayoutParams
        val smallMargins = getSmallMargins()
        params?.setMargins(smallMargins, 0, smallMargins, 0)
    }

    @JvmStatic
    @BindingAdapter("setMarginsForPassword")
    fun setMarginsForPassword(passwordEditText: EditText, text: String?) {
        if (App.isPhone) {
            val params = passwordEditText.layoutParams as? FrameLayout.LayoutParams
            val smallMargins = getSmallMargins()
            params?.setMargins(smallMargins, 0, smallMargins, 0)
        }
    }

    @JvmStatic
    @BindingAdapter("setMarginsForPasswordTil")
    fun setMarginsForPasswordTiL(passwordTil: TextInputLayout, text: String?) {
        if (App.isTablet) {
            val params = passwordTil.layoutParams as? LinearLayout.LayoutParams
            val smallMargins = getSmallMargins()
            // On tablets the password layout also gets a top margin from form_field_margin, and
            // its bottom margin stays zero.
            params?.setMargins(smallMargins, App.instance.applicationContext.resources.getDimension(R.dimen.form_field_margin).toInt(), smallMargins, 0)
        }
    }

    @JvmStatic
    @BindingAdapter("setMarginsForLoginBtn")
    fun setMarginsForLoginBtn(loginBt: Button, text: String?) {
        val params = loginBt.layoutParams as? LinearLayout.LayoutParams
        val smallMargins = getSmallMargins()
        params?.setMargins(smallMargins, App.instance.applicationContext.resources.getDimension(R.dimen.login_form_btn_margin_top).toInt(), smallMargins, 0)
    }

}
