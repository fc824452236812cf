@file:JvmName("YDYFragmentKt")

package com.tortezo.ydy.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The hosting activity, or null while the fragment is not attached.
 */
val Fragment.lifecycleActivity: FragmentActivity?
    get() = activity
