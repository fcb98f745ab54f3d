/*
 * Builds the androidx BiometricPrompt and PromptInfo used by the biometric login flow.
 * createBiometricPrompt runs its callbacks on the activity's main executor. Every outcome goes
 * into one processResult function: a success passes the AuthenticationResult carrying the
 * authenticated CryptoObject, while an error passes null.
 */
package uk.brinerix.template.utils.biometricAuthentication

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricPrompt.AuthenticationCallback
import androidx.biometric.BiometricPrompt.AuthenticationResult
import androidx.core.content.ContextCompat

/**
 * Utility classes and methods for BiometricPrompt.
 */
object BiometricPromptUtils {
    private const val TAG = "BiometricPromptUtils"

    fun createBiometricPrompt(
        activity: AppCompatActivity,
        processResult: (AuthenticationResult?) -> Unit
    ): BiometricPrompt {
        // The main executor makes processResult run on the UI thread, where callers can safely
        // update views.
        val executor = ContextCompat.getMainExecutor(activity)

        val callback = object : AuthenticationCallback() {
            override fun onAuthenticationError(errCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errCode, errString)
                Log.d(TAG, "errCode is $errCode and errString is: $errString")
                // Errors include the user pressing the negative button, so cancelling reports null
                // just like a lockout or hardware error.
                processResult(null)
            }

            // Called for each rejected attempt while the prompt stays open for another one, so no
            // result is reported yet: an error or a success ends the prompt.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Log.d(TAG, "Biometric authentication failed for unknown reason.")
            }

            override fun onAuthenticationSucceeded(result: AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                Log.d(TAG, "Authentication was successful")
                processResult(result)
            }
        }
        return BiometricPrompt(activity, executor, callback)
    }

    fun createPromptInfo(
        allowedAuthenticators: Int,
        title: String,
        description: String,
        cancel: String
    ): BiometricPrompt.PromptInfo =
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setDescription(description)
            .setAllowedAuthenticators(allowedAuthenticators)
            .setNegativeButtonText(cancel)
            .build()
}
