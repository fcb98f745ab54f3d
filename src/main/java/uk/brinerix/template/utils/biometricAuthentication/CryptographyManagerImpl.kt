/*
 * Wraps the Android Keystore for the biometric flow. It creates or loads a 256-bit AES key that
 * requires user authentication and returns AES/GCM/NoPadding ciphers initialised with it. It uses
 * those ciphers to turn a string into a CiphertextWrapper and back, and stores that wrapper as
 * Gson JSON in shared preferences. Callers first get a cipher, have it authenticated through a
 * biometric prompt, then pass it to encryptData or decryptData. Every method catches any
 * Throwable, prints it, and then returns null or does nothing, so failures appear only as null
 * results.
 */
package uk.brinerix.template.utils.biometricAuthentication

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.google.gson.Gson
import java.nio.charset.Charset
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The keystore implementation; the class itself is private to this file.
 */
fun CryptographyManager(): CryptographyManager = CryptographyManagerImpl()

/**
 * Handles encryption and decryption
 */
private class CryptographyManagerImpl : CryptographyManager {

    private val KEY_SIZE = 256
    private val ANDROID_KEYSTORE = "AndroidKeyStore"
    private val ENCRYPTION_BLOCK_MODE = KeyProperties.BLOCK_MODE_GCM
    private val ENCRYPTION_PADDING = KeyProperties.ENCRYPTION_PADDING_NONE
    private val ENCRYPTION_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES

    // No IV is supplied, so the cipher generates a fresh random one, which encryptData reads back
    // through cipher.iv. A null key makes init throw, and that exception is caught, so the method
    // returns null.
    override fun getInitializedCipherForEncryption(keyName: String): Cipher? = try {
        getCipher().apply {
            val secretKey = getOrCreateSecretKey(keyName)
            this?.init(Cipher.ENCRYPT_MODE, secretKey)
        }
    } catch (ex: Throwable) {
        ex.printStackTrace()
        null
    }

    override fun getInitializedCipherForDecryption(
        keyName: String,
        initializationVector: ByteArray
    ): Cipher? = try {
        getCipher().apply {
            val secretKey = getOrCreateSecretKey(keyName)
            // 128 is the GCM authentication tag length in bits, and it must match the tag length
            // used during encryption.
            val spec = GCMParameterSpec(128, initializationVector)
            this?.init(Cipher.DECRYPT_MODE, secretKey, spec)
        }
    } catch (ex: Throwable) {
        ex.printStackTrace()
        null
    }

    /**
     * The Cipher created with [getInitializedCipherForEncryption] is used here
     */
    override fun encryptData(plaintext: String, cipher: Cipher): CiphertextWrapper? = try {
        // GCM appends a 16-byte tag, so a 5-byte token becomes 21 bytes of ciphertext.
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charset.forName("UTF-8")))
        CiphertextWrapper(ciphertext, cipher.iv)
    } catch (ex: Throwable) {
        ex.printStackTrace()
        null
    }

    /**
     * The Cipher created with [getInitializedCipherForDecryption] is used here
     */
    override fun decryptData(ciphertext: ByteArray, cipher: Cipher): String? = try {
        // doFinal checks the GCM tag and throws on a wrong key, a wrong IV or altered ciphertext,
        // and that exception becomes null here.
        val plaintext = cipher.doFinal(ciphertext)
        String(plaintext, Charset.forName("UTF-8"))
    } catch (ex: Throwable) {
        ex.printStackTrace()
        null
    }

    private fun getCipher(): Cipher? = try {
        val transformation = "$ENCRYPTION_ALGORITHM/$ENCRYPTION_BLOCK_MODE/$ENCRYPTION_PADDING"
        Cipher.getInstance(transformation)
    } catch (ex: Throwable) {
        ex.printStackTrace()
        null
    }

    private fun getOrCreateSecretKey(keyName: String): SecretKey? = try {
        // If Secretkey was previously created for that keyName, then grab and return it.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null) // Keystore must be loaded before it can be accessed
        // getKey returns null when the alias is absent. This means a key is generated only once
        // per alias and reused afterwards.
        keyStore.getKey(keyName, null) as SecretKey? ?: run {
            // if you reach here, then a new SecretKey must be generated for that keyName
            val paramsBuilder = KeyGenParameterSpec.Builder(
                keyName,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).apply {
                setBlockModes(ENCRYPTION_BLOCK_MODE)
                setEncryptionPaddings(ENCRYPTION_PADDING)
                setKeySize(KEY_SIZE)
                // With no validity duration set, each use of the key needs its own authentication.
                // Generation also throws when the device has no secure lock screen, and this
                // method then returns null.
                setUserAuthenticationRequired(true)
            }

            val keyGenParams = paramsBuilder.build()
            val keyGenerator = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM, ANDROID_KEYSTORE)
            keyGenerator.run {
                init(keyGenParams)
                generateKey()
            }
        }
    } catch (ex: Throwable) {
        ex.printStackTrace()
        null
    }

    override fun persistCiphertextWrapperToSharedPrefs(
        ciphertextWrapper: CiphertextWrapper,
        context: Context,
        filename: String,
        mode: Int,
        prefKey: String
    ) {
        try {
            val json = Gson().toJson(ciphertextWrapper)
            // apply() writes in the background and replaces any earlier wrapper stored under the
            // same key.
            context.getSharedPreferences(filename, mode).edit().putString(prefKey, json).apply()
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    override fun getCiphertextWrapperFromSharedPrefs(
        context: Context,
        filename: String,
        mode: Int,
        prefKey: String
    ): CiphertextWrapper? = try {
        val json = context.getSharedPreferences(filename, mode).getString(prefKey, null)
        // A missing preference gives null from getString, and Gson returns null for null input.
        // Callers read that null as no enrolment.
        Gson().fromJson<CiphertextWrapper>(json, CiphertextWrapper::class.java)
    } catch (ex: Throwable) {
        ex.printStackTrace()
        null
    }
}
