/*
 * Shows a loading dialog that back presses and outside taps cannot close, and hides it after a
 * delay. show and hide share the showDialog flag, so a hide dismisses the dialog only if no show
 * has happened in the 500 ms after it.
 */
package uk.brinerix.template.widgets.widgets.views

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import uk.brinerix.template.R
import uk.brinerix.template.databinding.DialogLoadingProgressBinding

class LoadingProgressDialog(val context: Context) {
    private var popUp: BaseDialog? = null
    private var showDialog = false

    fun show(): BaseDialog? {
        showDialog = true
        // A new dialog is built only when none is showing, so repeated show calls return the
        // visible one.
        if (popUp?.isShowing != true) {
            popUp = BaseDialog(context).apply {
                val binding = DialogLoadingProgressBinding.inflate(this@LoadingProgressDialog.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                setContentView(binding.root)
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                show()
            }
        }
        return popUp
    }

    fun isShowing() = popUp?.isShowing ?: false

    fun hide() {
        showDialog = false
        Handler(Looper.getMainLooper()).postDelayed({
            // Example: a hide at 0 ms followed by a show at 200 ms sets the flag true again, so
            // the callback at 500 ms keeps the dialog.
            if (showDialog) return@postDelayed
            popUp?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        }, 500)
    }

    /**
     * Dismisses at once, skipping both the delay and the flag.
     */
    fun dismiss() {
        popUp?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    class BaseDialog(context: Context) : Dialog(context, R.style.DialogLoadingProgressTheme) {
        init {
            window?.let { window ->
                window.decorView.rootView?.setBackgroundResource(R.color.color_no_1)
                // Consume the system window insets so they are not applied as padding
                window.decorView.setOnApplyWindowInsetsListener {
                    _, insets -> insets.consumeSystemWindowInsets()
                }
            }
        }
    }
}
