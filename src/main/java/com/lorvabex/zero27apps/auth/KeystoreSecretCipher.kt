package com.lorvabex.zero27apps.auth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** AES/GCM with a non-exportable key in the Android Keystore. No user-auth gate. */
class KeystoreSecretCipher(private val alias: String = "027apps_session") : SecretCipher {

    override fun encrypt(plain: ByteArray): ByteArray = try {
        encryptWith(key(), plain)
    } catch (e: KeyPermanentlyInvalidatedException) {
        // The wrapping key was invalidated: its ciphertexts are unreadable.
        // Drop it, mint a fresh key, and retry once so saving still works.
        forget()
        encryptWith(key(), plain)
    }

    private fun encryptWith(key: SecretKey, plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        val ct = cipher.doFinal(plain)
        return iv + ct // [IV][CT][Tag]
    }

    override fun decrypt(data: ByteArray): ByteArray {
        if (data.size <= IV_SIZE) throw IllegalStateException("session blob is truncated")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE))
        return cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE)
    }

    /** Drop the Keystore key for this alias so a fresh one is minted on next use. */
    private fun forget() {
        runCatching {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            ks.deleteEntry(alias)
        }
    }

    private fun key(): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // `getEntry` may throw if the entry is unusable; treat any failure as
        // "no usable key" so we mint a fresh one instead of crashing the app.
        (runCatching { ks.getEntry(alias, null) as? KeyStore.SecretKeyEntry }.getOrNull())
            ?.let { return it.secretKey }
        forget() // clear any stale/invalidated entry so generateKey() can reuse the alias
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return gen.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
