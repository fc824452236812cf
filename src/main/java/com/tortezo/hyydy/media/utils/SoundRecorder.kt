/*
 * Captures mono 16-bit microphone audio at 44100 Hz on its own thread and feeds it to an
 * Mp3Recorder that writes the file at 32000 Hz. startRecording starts the capture thread, which
 * starts the encoder thread; stopRecording ends capture, and the encoder then drains what is
 * queued and calls onEnd on the main thread.
 */
package com.tortezo.hyydy.media.utils

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import java.io.File

const val IN_SAMPLE_RATE = 44100
const val OUT_SAMPLE_RATE = 32000

class SoundRecorder private constructor(val file: File,
                                        private val onEnd: (() -> Unit)?) : Thread() {
    companion object {

        fun startRecording(file: File, onEnd: (() -> Unit)? = null): SoundRecorder {
            val recorder = SoundRecorder(file, onEnd)
            recorder.start()
            return recorder
        }
    }

    @Volatile
    private var mRecording: Boolean = true

    @SuppressLint("MissingPermission")
    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        //音频源	录音来源	MediaRecorder.AudioSource.VOICE_COMMUNICATION
        val audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION
        //采样率	44100是目前的标准，但某些设备仍然支持22050、16000、11025	我们这里是44100
        val sampleRateInHz = IN_SAMPLE_RATE
        //配置数据位宽 我们这里是16Bit
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        //配置声道 CHANNEL_IN_MONO：单声道，即只有一个声道， 我们这里是单声道
        val channelConfig = AudioFormat.CHANNEL_IN_MONO

        // Twice the platform minimum; the same number sizes the read buffer below and is passed to
        // Mp3Recorder as its input size.
        val bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat) * 2

        val audioRecorder = AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes)
        val buffer = ShortArray(bufferSizeInBytes)
        //开始录音
        audioRecorder.startRecording()

        val mp3Recorder = Mp3Recorder.startRecording(file, IN_SAMPLE_RATE, OUT_SAMPLE_RATE, bufferSizeInBytes, onEnd)

        try {
            while (mRecording) {
                //循环以一个 buffer 为单位将数据写入到输出流中，直到录音结束
                val samplesRead = audioRecorder.read(buffer, 0, bufferSizeInBytes)
                // The copy is needed because buffer is reused by the next read while the encoder
                // thread may still hold the chunk; copying only samplesRead drops the unused tail.
                if (samplesRead > 0) mp3Recorder.write(buffer.copyOf(samplesRead))
            }
        } finally {
            // Runs even if a read throws, so capture stops, the recorder is released and the
            // encoder is told to finish.
            audioRecorder.stop()
            audioRecorder.release()
            mp3Recorder.stopRecording()
        }
    }

    fun stopRecording() {
        // The loop notices this after its current read returns.
        mRecording = false
    }
}
