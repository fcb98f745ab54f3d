package uk.brinerix.template.utils.biometricAuthentication

import android.content.Context
import javax.crypto.Cipher

/**
 * Encrypts and decrypts with a key of the Android keystore that only opens after biometric
 * authentication, and keeps the encrypted text in shared preferences.
 */
interface CryptographyManager {

    /**
     * A cipher ready to encrypt with the key of that name, created on first use; null on failure.
     */
    fun getInitializedCipherForEncryption(keyName: String): Cipher?

    /**
     * A cipher ready to decrypt with the key of that name and the initialization vector that the
     * encryption used; null on failure.
     */
    fun getInitializedCipherForDecryption(keyName: String, initializationVector: ByteArray): Cipher?

    fun encryptData(plaintext: String, cipher: Cipher): CiphertextWrapper?

    fun decryptData(ciphertext: ByteArray, cipher: Cipher): String?

    fun persistCiphertextWrapperToSharedPrefs(
        ciphertextWrapper: CiphertextWrapper,
        context: Context,
        filename: String,
        mode: Int,
        prefKey: String
    )

    fun getCiphertextWrapperFromSharedPrefs(
        context: Context,
        filename: String,
        mode: Int,
        prefKey: String
    ): CiphertextWrapper?
}

/**
 * Encrypted text with the initialization vector needed to decrypt it.
 */
data class CiphertextWrapper(val ciphertext: ByteArray, val initializationVector: ByteArray)
