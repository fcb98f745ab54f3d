/*
 * Drives biometric sign-in end to end on a Robolectric device that reports an enrolled strong
 * biometric. Before each test, an in-memory provider registered under the AndroidKeyStore name
 * supplies the keystore and AES key generator that the app looks up. The Sensor shadow replaces
 * BiometricPrompt.authenticate, so the test's touch ends the pending prompt with a success or an
 * error. One test checks that the stored wrapper does not hold the token as plain text and that a
 * relaunch prompts again; the other checks that three failed touches end in sign-out and the
 * landing screen.
 */
package uk.brinerix.template.mvp.biometricAuthentication

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.time.Duration
import java.util.Collections
import java.util.Date
import java.util.concurrent.Executor
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import uk.brinerix.template.AppHost
import uk.brinerix.template.AppHostRunner
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.landingscreen.layouts.DynamicLandingScreenActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity
import uk.brinerix.template.utils.SharedPreferencesUtils

/**
 * Biometric sign-in: after the password, the account token is encrypted under a key that the
 * biometric prompt unlocks, and a later launch's prompt must decrypt it back.
 */
@RunWith(AppHostRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [BiometricAuthenticationTest.Sensor::class])
class BiometricAuthenticationTest {

    /**
     * Runs before each test, so every test gets a new provider with an empty key map.
     */
    @Before
    fun device() {
        // The device: a strong biometric enrolled, and its keystore (Robolectric's Android has none).
        val app = RuntimeEnvironment.getApplication()
        // Makes BiometricManager report that a strong biometric can authenticate on this device.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        // Removing comes first because Security.addProvider does nothing when a provider of that
        // name is already installed, which would keep the previous test's provider and its keys.
        Security.removeProvider(KEYSTORE)
        Security.addProvider(MemoryKeyStore())
    }

    /** Signs in with the password and accepts the offer of biometric sign-in: the prompt's screen. */
    private fun AppHost.signInAndAcceptBiometrics(): Activity {
        // Set before signIn, so the configuration is in place when sign-in completes and the offer
        // appears.
        server.setUserConfiguration("biometric_login", 1)
        signIn()
        // Accepts the offer in the latest popup window; find gives null when no "Yes" is shown,
        // and !! then fails the test.
        AppHost.find(shadowOf(app).latestPopupWindow.contentView, "Yes")!!.performClick()
        // follow returns the screen that the click opened, which the tests use as the prompt
        // screen.
        return follow()
    }

    /** A finger on the sensor; the screen reads the result after its one-second wait. */
    private fun touch(match: Boolean) {
        // touch stays null until Sensor.authenticate has run, so touching before any prompt starts
        // throws; each call acts on the most recent prompt.
        Sensor.touch!!(match)
        // Idling the main looper for one second runs the callback posted through the prompt's
        // executor and the screen's delayed reading of it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun theTokenIsStoredEncryptedAndALaterLaunchsPromptDecryptsIt() = AppHost().use { host ->
        val prompt = host.signInAndAcceptBiometrics()
        // A matching touch unlocks the cipher, after which the prompt screen must finish.
        touch(true)
        assertTrue(prompt.isFinishing)
        // Mode 0 is MODE_PRIVATE; this reads the same preferences file the screen writes its
        // wrapper to.
        val stored = prompt.getSharedPreferences("biometric_prefs", 0).getString("ciphertext_wrapper", null)
        assertNotNull(stored)
        // The stored text must not contain the token as plain text, which shows it passed through
        // the cipher.
        assertFalse(stored!!.contains(BasePresenter.getInstance().getMasterAccountToken()!!))

        // A later launch (App.onCreate clears the flag): the home screen asks for the prompt again.
        SharedPreferencesUtils.setUserBiometricAuthAfterAppLaunched(false)
        // With the flag cleared, a launch from the splash screen must stop at the prompt screen
        // rather than go straight on.
        val later = host.start(Intent(host.app, SplashScreenActivity::class.java))
        assertEquals(BiometricAuthenticationActivity::class.java, later.javaClass)
        touch(true)
        assertTrue(later.isFinishing)
        // The successful touch on the relaunch sets the flag again.
        assertTrue(SharedPreferencesUtils.didUserBiometricAuthAfterAppLaunched())
    }

    @Test
    fun threeFailedPromptsSignTheUserOut() = AppHost().use { host ->
        val prompt = host.signInAndAcceptBiometrics()
        // Each non-matching touch delivers a user-cancelled error; the prompt screen is still open
        // after all three.
        repeat(3) { touch(false) }
        assertFalse(prompt.isFinishing)
        // The OK of the popup shown after the third failure starts the sign-out.
        AppHost.find(shadowOf(host.app).latestPopupWindow.contentView, "OK")!!.performClick()
        // Waits until the session reports that no user is signed in.
        host.settle { !BasePresenter.getInstance().isUserLoggedIn() }
        assertFalse(BasePresenter.getInstance().isUserLoggedIn())
        // The app restarts, signed out, at the landing screen.
        assertEquals(DynamicLandingScreenActivity::class.java, host.follow().javaClass)
    }

    /** The device's biometric sensor: each prompt waits for a [touch] that unlocks its cipher. */
    @Implements(BiometricPrompt::class)
    class Sensor {
        /**
         * Instead of reading a sensor, stores a touch function that closes over this call's
         * CryptoObject, executor and callback. Each call replaces the previous one.
         */
        @Implementation
        protected fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal,
                                   executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
            touch = { match ->
                executor.execute {
                    // On a match, success is reported with the caller's own CryptoObject, so the
                    // app gets back the cipher it passed in.
                    if (match) callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, 2))
                    else callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Not recognised")
                }
            }
        }

        /**
         * Kept in the companion so the test class can reach the latest prompt's touch without
         * holding the shadow instance.
         */
        companion object { var touch: ((Boolean) -> Unit)? = null }
    }

    /** The device's keystore: keys generated into memory. */
    private class MemoryKeyStore : Provider(KEYSTORE, "1", "keys in memory") {
        /**
         * Registers a KeyStore service and an AES KeyGenerator service. newInstance makes a new
         * engine for each getInstance call, and all engines share the stored map.
         */
        init {
            putService(object : Service(this, "KeyStore", KEYSTORE, "Store", null, null) {
                override fun newInstance(parameter: Any?): Any = Store()
            })
            putService(object : Service(this, "KeyGenerator", "AES", "Generator", null, null) {
                override fun newInstance(parameter: Any?): Any = Generator()
            })
        }

        /**
         * Keys by alias. Generator writes to this map and Store reads from it, so a key generated
         * for an alias can later be loaded from the keystore.
         */
        private val stored = mutableMapOf<String, SecretKey>()

        /**
         * Supports reading, listing and deleting keys. There are no certificate entries, and
         * writing entries or saving the store throws.
         */
        private inner class Store : KeyStoreSpi() {
            // Nothing to load, since the keys exist only in memory.
            override fun engineLoad(stream: InputStream?, password: CharArray?) {}
            override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]
            override fun engineContainsAlias(alias: String) = alias in stored
            override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(stored.keys)
            override fun engineSize() = stored.size
            override fun engineIsKeyEntry(alias: String) = alias in stored
            override fun engineIsCertificateEntry(alias: String) = false
            override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
            override fun engineGetCertificate(alias: String): Certificate? = null
            override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
            override fun engineGetCertificateAlias(cert: Certificate): String? = null
            override fun engineGetCreationDate(alias: String): Date? = null
            override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
            override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
            override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
            override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        }

        private inner class Generator : KeyGeneratorSpi() {
            private lateinit var spec: KeyGenParameterSpec
            /**
             * Accepts only a KeyGenParameterSpec; any other spec throws ClassCastException. The
             * other init forms throw, so init with a spec must come before generateKey.
             */
            override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
            override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
            override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
            /**
             * The key length in bytes is the spec's keySize / 8 (256 bits gives 32 random bytes).
             * The key is stored under the spec's alias and replaces any earlier key with that
             * alias.
             */
            override fun engineGenerateKey(): SecretKey =
                SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
                    .also { stored[spec.keystoreAlias] = it }
        }
    }

    /**
     * Android's keystore provider name, used both to remove any installed provider and to name
     * this one.
     */
    private companion object { const val KEYSTORE = "AndroidKeyStore" }
}
