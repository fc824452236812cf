/*
 * Holds a camera picture result and a video result, each nullable.
 */
package com.tortezo.hyydy.media

import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult

class CameraResult() {

    var pictureResult: PictureResult? = null
    var videoResult: VideoResult? = null

}
