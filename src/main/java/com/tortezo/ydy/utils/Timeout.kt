package com.tortezo.ydy.utils

/**
 * 超时
 * @param value 超时时间
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Timeout(
    val value:Int
)
