/*
 * Marks functions and is kept at runtime so reflection can read it.
 */
package com.tortezo.ydy.api

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Ignore401
