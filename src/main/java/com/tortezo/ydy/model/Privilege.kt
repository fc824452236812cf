package com.tortezo.ydy.model

import com.google.gson.annotations.SerializedName

/**
 * An applet's rights, as the "privilege" of its manifest.json names them.
 */
enum class Privilege {
    @SerializedName("normal")
    NORMAL,
    @SerializedName("restricted")
    RESTRICTED,
    @SerializedName("super")
    SUPER
}
