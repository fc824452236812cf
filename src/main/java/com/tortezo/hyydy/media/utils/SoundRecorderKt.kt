@file:JvmName("SoundRecorderKt")

package com.tortezo.hyydy.media.utils

/**
 * Capture rate for AudioRecord.
 */
const val IN_SAMPLE_RATE = 44100
/**
 * Output rate of the MP3; the encoder converts to it from the capture rate.
 */
const val OUT_SAMPLE_RATE = 32000
