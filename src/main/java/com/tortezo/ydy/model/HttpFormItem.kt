/*
 * Holds one form entry's name, text value, file string and raw bytes, all nullable.
 */
package com.tortezo.ydy.model

data class HttpFormItem(val name: String?, val value: String?, val file: String?, val data: ByteArray?)
