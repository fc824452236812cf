/*
 * Plays short sound resources through one shared SoundPool. The first request for a resource only
 * starts loading it and records its volume; the load-complete listener then marks it ready and
 * plays it, and later requests play it at once with the volume passed.
 */
package com.tortezo.hyydy.media.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

object SoundPlayer {

    private val mSoundPool: SoundPool
    private val mSoundList = ArrayList<SoundInfo>()

    init {
        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        mSoundPool = SoundPool.Builder().setMaxStreams(16).setAudioAttributes(audioAttributes).build()
        mSoundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0){
                // If the sound was unloaded before loading finished, nothing is found and nothing
                // plays.
                val info = mSoundList.firstOrNull { it.soundId == sampleId } ?: return@setOnLoadCompleteListener
                info.ready = true
                mSoundPool.play(sampleId, info.volume, info.volume, 0, 0, 1f)
            }
        }
    }

    fun playEventSound(context: Context, id: Int, volume:Float = 0.1f) {
        val info = mSoundList.firstOrNull { it.id == id }
        if (info != null) {
            // A call made while the sound is still loading is dropped.
            if (info.ready) mSoundPool.play(info.soundId, volume, volume, 0, 0, 1f)
        } else {
            val soundId = mSoundPool.load(context, id, 1)
            mSoundList.add(SoundInfo(id, soundId, false, volume))
        }
    }

    fun unload(id: Int) {
        val info = mSoundList.firstOrNull { it.id == id }
        if (info != null) {
            mSoundPool.unload(info.soundId)
            mSoundList.remove(info)
        }
    }

}
