/*
 * Records a loaded sound's resource id, pool id, readiness and volume.
 */
package com.tortezo.hyydy.media.utils

data class SoundInfo(val id:Int, val soundId:Int, var ready:Boolean = false, val volume:Float)
