package com.tortezo.ydy.ui.splash

import com.google.gson.annotations.SerializedName

/**
 * value is the image's mime subtype and its cache file suffix.
 */
enum class ImageType(val value: String) {
    @SerializedName("png")
    PNG("png"),
    @SerializedName("jpeg")
    JPEG("jpeg");

    override fun toString(): String {
        return value
    }
}
