/*
 * Encodes queued 16-bit PCM chunks to an MP3 file on its own thread. Producers call write from any
 * thread, and stopRecording ends the loop only after the queue is drained; the encoder is then
 * flushed, the stream closed, the VBR tag written, and onEnd posted to the main thread.
 */
package com.tortezo.hyydy.media.utils

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class Mp3Recorder private constructor(
    val file: File, private val inSampleRate: Int, private val outSampleRate: Int, private val inBufferSize: Int, private val onEnd: (() -> Unit)?
) : Thread() {
    companion object {
        fun startRecording(file: File, inSampleRate: Int, outSampleRate: Int, inBufferSize: Int, onEnd: (() -> Unit)? = null):Mp3Recorder {
            val recorder = Mp3Recorder(file, inSampleRate, outSampleRate, inBufferSize, onEnd)
            recorder.start()
            return recorder
        }
    }

    /**
     * Volatile so a stop set by another thread is seen by the loop.
     */
    @Volatile
    private var mIsEncoding = true
    private val mQueue = LinkedBlockingQueue<ShortArray>()

    override fun run() {
        // Output buffer for each encode and for the flush; an inBufferSize of 1000 gives 1000 * 2
        // * 1.25 = 2500 bytes.
        val buffer = ByteArray((inBufferSize * 2 * 1.25).toInt())
        Mp3Encoder.createEncoder(inSampleRate, outSampleRate).use { encoder ->
            FileOutputStream(file).use {
                while (mIsEncoding || mQueue.isNotEmpty()) {
                    // The one-second timeout lets the loop recheck the stop flag when no audio
                    // arrives. After the stop, the chunks still queued are encoded first.
                    val data = mQueue.poll(1, TimeUnit.SECONDS)
                    if (data != null) {
                        val size = encoder.encode(data, data.size, buffer)
                        if (size > 0) {
                            it.write(buffer, 0, size)
                        }else{
                            println("encode mp3 data failed: $size")
                        }
                    }
                }
                val size = encoder.flush(buffer)
                if (size > 0) {
                    it.write(buffer, 0, size)
                }
            }
            // Runs after the stream's use block has closed the file, so the tag goes into the
            // complete file.
            encoder.writeVbrTag(file.absolutePath)
        }
        onEnd?.let {
            // onEnd runs on the main thread, after the encoder is closed.
            Handler(Looper.getMainLooper()).post {
                it()
            }
        }
    }

    fun stopRecording() {
        mIsEncoding = false
    }

    fun write(data: ShortArray) {
        mQueue.add(data)
    }
}
