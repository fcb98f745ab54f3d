/*
 * Drives biometric login for an activity that implements this interface. A stored ciphertext
 * wrapper decides whether the prompt enrols, by encrypting the account token, or confirms
 * identity, by decrypting it. showBiometricAuthenticationPrompt picks one of two prompt builders.
 * Each builder gets a keystore-backed cipher from cryptographyManager, wraps it in a CryptoObject
 * and hands the authenticated cipher to a private callback. The encryption callback saves the
 * wrapper under CIPHERTEXT_WRAPPER in the biometric_prefs file. The decryption callback compares
 * the decrypted text with the presenter's master account token, and both callbacks end in
 * onBiometricAuthenticationCompleted.
 */
package uk.brinerix.template.utils.biometricAuthentication

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import uk.brinerix.template.App
import uk.brinerix.template.R
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.utils.SharedPreferencesUtils

interface BaseBiometricAuthenticationView {
    companion object {
        const val SHARED_PREFS_FILENAME = "biometric_prefs"
        const val CIPHERTEXT_WRAPPER = "ciphertext_wrapper"
        val TAG by lazy { BaseBiometricAuthenticationView::class.java.simpleName }
    }

    val cryptographyManager: CryptographyManager
    /**
     * When this is null, both prompt builders return false. getContext then falls back to the
     * application context, so preference reads and string loading still work.
     */
    val biometricActivity: AppCompatActivity?

    /** Authenticators accepted by the biometric prompt */
    val allowedAuthenticators: Int get() = BiometricManager.Authenticators.BIOMETRIC_STRONG

    /** Check if api settings enabled for biometric login */
    val hasBiometricApiSettingsEnabled: Boolean get() = getPresenter().supportsBiometricLogin()

    /** Check if required API level, biometric availability and api settings allow the prompt */
    val canUseBiometrics: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                BiometricManager.from(getContext()).canAuthenticate(allowedAuthenticators) == BiometricManager.BIOMETRIC_SUCCESS &&
                hasBiometricApiSettingsEnabled

    /**
     * True when BiometricManager reports nothing enrolled for the allowed authenticators, or when
     * fingerprint hardware exists with no fingerprints. On a device without fingerprint hardware,
     * only the first check decides.
     */
    val hasNoBiometricCredentialsEnrolled: Boolean
        get() {
            val manager = BiometricManager.from(getContext())
            val biometricNotEnrolled =
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED == manager.canAuthenticate(allowedAuthenticators)
            val fingerprintAuth = FingerprintManagerCompat.from(getContext())
            val fingerprintNotEnrolled =
                fingerprintAuth.isHardwareDetected && !fingerprintAuth.hasEnrolledFingerprints()
            return biometricNotEnrolled || fingerprintNotEnrolled
        }

    fun showBiometricAuthenticationPrompt() {
        // A saved wrapper means a token was already encrypted, so the prompt decrypts it; without
        // one the prompt runs enrolment. The Boolean results of both builders are ignored here.
        val isDecrypted = getCiphertextWrapper() != null
        if (isDecrypted) {
            showBiometricPromptForDecryption()
        } else {
            showBiometricPromptForEncryption()
        }
    }

    /**
     * Returns true only once the prompt is shown. It returns false when biometrics are unusable,
     * no activity is attached, or the keystore cipher cannot be initialised.
     */
    fun showBiometricPromptForEncryption(): Boolean {
        val canAuthenticate = canUseBiometrics
        val activity = getActivity()
        if (canAuthenticate && activity != null) {
            val cipher =
                cryptographyManager.getInitializedCipherForEncryption(getSecretKeyName())
            if (cipher != null) {
                val biometricPrompt =
                    BiometricPromptUtils.createBiometricPrompt(activity) { authResult ->
                        encryptAndStoreServerToken(authResult)
                    }
                val promptInfo = BiometricPromptUtils.createPromptInfo(
                    allowedAuthenticators,
                    loadString(R.string.biometric_popup_title),
                    loadString(R.string.biometric_message_login),
                    loadString(R.string.cancel)
                )
                // The key needs authentication for each use, so the cipher only works after this
                // prompt succeeds. The authenticated cipher comes back inside the result given to
                // encryptAndStoreServerToken.
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
                return true
            } else {
                return false
            }
        } else {
            return false
        }
    }

    fun showBiometricPromptForDecryption(): Boolean {
        val wrapper = getCiphertextWrapper()
        // The non-null assertion below holds because canAuthenticate is true only when wrapper is
        // not null.
        val canAuthenticate = wrapper != null && canUseBiometrics
        val activity = getActivity()
        if (canAuthenticate && activity != null) {
            // The IV must be the one saved with the ciphertext at encryption time, because GCM
            // decryption with any other IV fails.
            val cipher = cryptographyManager.getInitializedCipherForDecryption(
                getSecretKeyName(),
                wrapper!!.initializationVector
            )
            if (cipher != null) {
                val biometricPrompt =
                    BiometricPromptUtils.createBiometricPrompt(activity) { authResult ->
                        decryptServerTokenFromStorage(authResult)
                    }
                val promptInfo = BiometricPromptUtils.createPromptInfo(
                    allowedAuthenticators,
                    loadString(R.string.biometric_popup_title),
                    loadString(R.string.biometric_message_confirmation),
                    loadString(R.string.cancel)
                )
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
                return true
            } else
                return false
        } else
            return false
    }

    private fun getContext(): Context = this.biometricActivity ?: App.instance.context
    private fun getActivity() = this.biometricActivity
    private fun getPresenter() = BasePresenter.getInstance()

    /** Get user account token */
    private fun getAccountToken() = getPresenter().getMasterAccountToken() ?: ""

    /** Get saved ciphertext wrapper */
    private fun getCiphertextWrapper() =
        cryptographyManager.getCiphertextWrapperFromSharedPrefs(
            getContext(),
            SHARED_PREFS_FILENAME,
            Context.MODE_PRIVATE,
            CIPHERTEXT_WRAPPER
        )

    /**
     * Encrypts and stores user account token using biometric authentication data
     *
     * @param authResult Authentication result from biometric prompts
     */
    private fun encryptAndStoreServerToken(authResult: BiometricPrompt.AuthenticationResult?) {
        // A prompt error passes null here, and an empty account token also fails the check, so in
        // either case nothing is encrypted or stored.
        val validAuth = isValidBiometricAuthOnEncrypt(authResult)
        if (validAuth) {
            // This is the cipher the prompt just authenticated. encryptData also captures the IV
            // the cipher generated, and the wrapper keeps it for later decryption.
            authResult?.cryptoObject?.cipher?.apply {
                val encryptedServerTokenWrapper =
                    cryptographyManager.encryptData(getAccountToken(), this)
                // A failed encryption returns null, and the preferences are left unchanged.
                if (encryptedServerTokenWrapper != null) {
                    cryptographyManager.persistCiphertextWrapperToSharedPrefs(
                        encryptedServerTokenWrapper,
                        getContext(),
                        SHARED_PREFS_FILENAME,
                        Context.MODE_PRIVATE,
                        CIPHERTEXT_WRAPPER
                    )
                }
            }
        }
        // The outcome is recorded here, and onBiometricAuthenticationCompleted then records it
        // again.
        SharedPreferencesUtils.setUserBiometricAuthAfterAppLaunched(validAuth)
        onBiometricAuthenticationCompleted(validAuth)
    }

    /**
     * Decrypts user account token using biometric authentication data
     *
     * @param authResult Authentication result from biometric prompt
     */
    private fun decryptServerTokenFromStorage(authResult: BiometricPrompt.AuthenticationResult?) {
        // Decryption only verifies identity; it stores nothing, and the outcome goes straight to
        // the completion callback.
        val validAuth = isValidBiometricAuthOnDecrypt(authResult)
        onBiometricAuthenticationCompleted(validAuth)
    }

    /**
     * Validate biometric authentication decryption attempt
     *
     * @param authResult from biometric authentication prompt
     *
     * @return true if decryption was successful otherwise false
     */
    fun isValidBiometricAuthOnDecrypt(authResult: BiometricPrompt.AuthenticationResult?): Boolean {
        // The stored wrapper is read again rather than taken from the prompt. The check passes
        // only when the decrypted text equals the presenter's current master token, so a token
        // changed since enrolment fails even after a good scan.
        val wrapper = getCiphertextWrapper()
        val cipher = authResult?.cryptoObject?.cipher
        val isValidAuth = wrapper != null && cipher != null &&
                cryptographyManager.decryptData(
                    wrapper.ciphertext,
                    cipher
                ) == getPresenter().getMasterAccountToken()
        return isValidAuth
    }

    /**
     * Validate biometric authentication encryption attempt
     *
     * @param authResult from biometric authentication prompt
     *
     * @return true if an account token is available and authentication succeeded otherwise false
     */
    fun isValidBiometricAuthOnEncrypt(authResult: BiometricPrompt.AuthenticationResult?) =
        getAccountToken().isNotEmpty() && authResult != null

    /** Result callback when biometric authentication is completed */
    fun onBiometricAuthenticationCompleted(isSuccess: Boolean) {
        // Implementers can override this to react to the result; the default only records the
        // flag.
        SharedPreferencesUtils.setUserBiometricAuthAfterAppLaunched(isSuccess)
    }

    /**
     * This is the keystore alias for the AES key. Changing it makes any saved wrapper
     * undecryptable, because a new key would be generated under the new name and GCM decryption
     * would fail.
     */
    private fun getSecretKeyName() = "com.example.app exampletv release"
    /**
     * The resource text is resolved with the current context and then passed through the presenter
     * before it reaches the prompt.
     */
    private fun loadString(stringRes: Int) = this.getPresenter().loadString(getContext().getString(stringRes))
}
