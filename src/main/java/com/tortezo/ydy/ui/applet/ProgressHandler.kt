/*
 * Pairs a UI progress listener with a Timer so both travel as one value.
 */
package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.utils.UI

import java.util.Timer

data class ProgressHandler(val progress: UI.ProgressListener, val timer: Timer)
