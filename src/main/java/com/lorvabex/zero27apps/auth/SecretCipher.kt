/*
 * Declares a byte-level encrypt and decrypt pair, where decrypt takes what encrypt produced and
 * may raise standard java.security and javax.crypto failures to its caller.
 */
package com.lorvabex.zero27apps.auth

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Reversible encryption for local secrets the app must be able to read back.
 */
interface SecretCipher {
    fun encrypt(plain: ByteArray): ByteArray

    /**
     * These exceptions are listed so Java callers must handle key, algorithm, padding or
     * block-size failures; encrypt declares none.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decrypt(data: ByteArray): ByteArray
}
