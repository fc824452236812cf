package com.tortezo.ydy.utils

/**
 * These only delegate, so the output format is whatever Encryptor produces.
 */
inline fun ByteArray.toHexString(): String = Encryptor.hexString(this)
inline fun ByteArray.toBase64(): String = Encryptor.base64encode(this)
