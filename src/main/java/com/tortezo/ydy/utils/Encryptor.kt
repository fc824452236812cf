package com.tortezo.ydy.utils

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts with a raw key; the companion holds the digest and Base64 helpers. Base64 output has
 * no line breaks.
 */
class Encryptor private constructor(private val key: SecretKeySpec) {

    /**
     * The cipher is named by its algorithm alone, so "AES" is AES/ECB/PKCS5Padding.
     */
    fun encrypt(data: ByteArray): ByteArray =
        Cipher.getInstance("${key.algorithm}/ECB/PKCS5Padding").run {
            init(Cipher.ENCRYPT_MODE, key)
            doFinal(data)
        }

    companion object {
        fun createByEncodedKey(alg: String, key: ByteArray) = Encryptor(SecretKeySpec(key, alg.uppercase()))

        fun base64encode(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)

        fun base64decode(text: String): ByteArray = Base64.decode(text, Base64.DEFAULT)

        fun hexString(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }

        fun md5String(data: ByteArray): String = hexString(MessageDigest.getInstance("MD5").digest(data))

        fun sha256Base64(data: ByteArray): String = base64encode(MessageDigest.getInstance("SHA-256").digest(data))
    }
}
