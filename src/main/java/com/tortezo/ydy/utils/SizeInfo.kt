/*
 * Pairs a total size with its available part, as returned by SysInfoUtils.
 */
package com.tortezo.ydy.utils

class SizeInfo (
    val totalSize:Long,
    val availableSize:Long
)
