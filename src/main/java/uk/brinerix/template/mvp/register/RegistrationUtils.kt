/*
 * Data-binding adapters that act only when the bound flag is true. They set the left and right
 * margins of a LinearLayout child to one shared dimension, and each adapter keeps a different top
 * margin: zero, the view's current top margin, or a button-specific dimension. The safe cast
 * yields null for views whose layout params are not LinearLayout.LayoutParams, so those views are
 * left unchanged.
 */
package uk.brinerix.template.mvp.register

import android.view.View
import android.widget.LinearLayout
import androidx.databinding.BindingAdapter
import uk.brinerix.template.App
import uk.brinerix.template.R

@BindingAdapter("setUserInputFieldsMargin")
fun setUserInputFieldsMargin(view: View, isRegister: Boolean) {
    if (!isRegister) return
    val lspRegisterInputFields: LinearLayout.LayoutParams? =
            (view.layoutParams as? LinearLayout.LayoutParams)
    getInputFieldMargins().let {
        lspRegisterInputFields?.setMargins(it, 0, it, 0)
    }
}

@BindingAdapter("setRegistrationCheckBoxMargin")
fun setRegistrationCheckBoxMargin(view: View, isRegister: Boolean) {
    if (!isRegister) return
    val lspRegisterInputFields: LinearLayout.LayoutParams? =
            (view.layoutParams as? LinearLayout.LayoutParams)
    getInputFieldMargins().let {
        // Reuses the current top margin, so only the sides and bottom change for the checkbox.
        lspRegisterInputFields?.setMargins(it, lspRegisterInputFields.topMargin, it, 0)
    }
}

@BindingAdapter("setRegistrationFieldBtnMargin")
fun setRegistrationFieldBtnMargin(view: View, isRegister: Boolean) {
    if (!isRegister) return
    val lspRegisterInputFields: LinearLayout.LayoutParams? =
            (view.layoutParams as? LinearLayout.LayoutParams)
    getInputFieldMargins().let {
        // The button gets its own top gap from a dimension resource, truncated to whole pixels.
        lspRegisterInputFields?.setMargins(it,
                App.instance.applicationContext.resources.getDimension(R.dimen.registration_sign_up_form_btn_margin_top).toInt(),
                it, 0)
    }
}

/**
 * getDimension returns pixels as a float, so toInt truncates, for example 24.75 becomes 24.
 */
private fun getInputFieldMargins(): Int {
    return App.instance.applicationContext.resources.getDimension(R.dimen.registration_input_field_width).toInt()
}
