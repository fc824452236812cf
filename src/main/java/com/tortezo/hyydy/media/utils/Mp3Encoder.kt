/*
 * Wraps a native LAME MP3 encoder instance, held as a pointer created at construction. Callers
 * encode PCM chunks, then flush the remaining output, then may write the VBR tag into the finished
 * file, and close to free the native instance; Mp3Recorder follows that order.
 */
package com.tortezo.hyydy.media.utils

import java.io.Closeable

class Mp3Encoder(inSampleRate: Int, outSampleRate: Int, quality: Int) : Closeable {

    companion object {

        init {
            // Runs before any external call, so the native symbols resolve.
            System.loadLibrary("lame")
        }

        fun createEncoder(inSampleRate: Int, outSampleRate: Int, quality: Int = 7):Mp3Encoder {
            return Mp3Encoder(inSampleRate, outSampleRate, quality)
        }

        @JvmStatic
        external fun version(): String

        @JvmStatic
        private external fun init(inSampleRate: Int, outSampleRate: Int, quality: Int = 7): Long

        @JvmStatic
        private external fun encode(instPtr: Long, buffer: ShortArray, samples: Int, mp3buf: ByteArray): Int

        @JvmStatic
        private external fun flush(instPtr: Long, mp3buf: ByteArray): Int

        @JvmStatic
        private external fun close(instPtr: Long)

        @JvmStatic
        private external fun writeVbrTag(instPtr: Long, file: String)

    }

    private val mPtr = init(inSampleRate, outSampleRate, quality)

    /**
     * Returns the byte count written to mp3buf; Mp3Recorder treats zero or less as nothing to
     * write.
     */
    fun encode(buffer: ShortArray, samples: Int, mp3buf: ByteArray): Int {
        println("mPtr is $mPtr")
        return encode(mPtr, buffer, samples, mp3buf)
    }

    fun flush(mp3buf: ByteArray): Int {
        return flush(mPtr, mp3buf)
    }

    fun writeVbrTag(file: String) {
        writeVbrTag(mPtr, file)
    }

    override fun close() {
        close(mPtr)
    }

}
