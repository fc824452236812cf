/*
 * One splash image; a null from or to leaves that side of its window open.
 */
package com.tortezo.ydy.ui.splash

import org.joda.time.DateTime

data class SplashItem(
    val image: String,
    val imageType: ImageType,
    val skippable: Boolean = false,
    val from: DateTime?,
    val to: DateTime?)
