/*
 * Records a voice clip into the app cache and lets the user play it back. It then either copies
 * the clip to a URI passed in the launching intent or returns the cache file's URI as the activity
 * result. The ok button drives the cycle: the first press starts recording after a short sound
 * cue, the next press stops it, and a press after that delivers the clip. Undo deletes the clip
 * and returns to the start. mIsRecording, mIsPlaying and mRecordingFile hold the shared state, and
 * whether mRecordingFile is null decides which step the ok button takes. A 10 ms timer shows
 * elapsed time and stops recording once maxDuration is reached.
 */
package com.tortezo.hyydy.media

import android.annotation.SuppressLint
import android.app.Activity
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.os.SystemClock
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.tortezo.hyydy.media.databinding.YdyMediaActivityVoiceRecorderBinding
import com.tortezo.hyydy.media.utils.AniUtils
import com.tortezo.hyydy.media.utils.SoundPlayer
import com.tortezo.hyydy.media.utils.SoundRecorder
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class VoiceRecorderActivity : AppCompatActivity() {
    /**
     * Guards play and stopPlay against repeated calls and picks what the mic button does.
     */
    private var mIsPlaying = false

    private var mIsRecording = false

    private var mRecorder: SoundRecorder? = null

    /**
     * Set by start and cleared by deleteTempFile; a non-null value tells the ok button a clip
     * already exists.
     */
    private var mRecordingFile: File? = null

    private var mRecordingTimer: Timer? = null

    private var mMediaPlayer: MediaPlayer? = null

    private lateinit var mHandler: Handler

    /**
     * String form of the output URI extra; when null, the result points at the cache file itself.
     */
    private var captureFileUri: String? = null;

    /**
     * Compared in milliseconds against the elapsed recording time; a negative value, including the
     * default -1 when the extra is absent, disables the limit.
     */
    var maxDuration = -1;

    lateinit var mBinding: YdyMediaActivityVoiceRecorderBinding;

    companion object {
        /**
         * OUTPUT_URI and MAX_DURATION are the extra keys read in onCreate.
         */
        @JvmStatic
        val OUTPUT_URI = "output"
        @JvmStatic
        val MAX_DURATION = "duration"
        @JvmStatic
        val ACTION_AUDIO_CAPTURE = "com.tortezo.hyydy.media.AUDIO_CAPTURE"
        @JvmStatic
        val CATEGORY_DEFAULT = "com.tortezo.hyydy.media.DEFAULT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        captureFileUri = intent.getStringExtra(OUTPUT_URI);
        maxDuration = intent.getIntExtra(MAX_DURATION, -1);
        mHandler = Handler(mainLooper)
        mBinding = YdyMediaActivityVoiceRecorderBinding.inflate(layoutInflater);
        setContentView(mBinding.root)

        mBinding.ydyOk.setOnClickListener {
            // Disabling the button for one second swallows double taps that would start and stop
            // in one go.
            mBinding.ydyOk.isEnabled = false;
            mHandler.postDelayed({
                mBinding.ydyOk.isEnabled = true
            }, 1000)
            if (mIsRecording) {
                stop()
            } else if (mRecordingFile == null) {
                // start runs 300 ms after the cue is played.
                SoundPlayer.playEventSound(this, R.raw.ydy_media_di, 0.5f)
                mHandler.postDelayed({
                    start();
                }, 300)
            } else {
                onOk();
            }
        }

        mBinding.ydyUndo.setOnClickListener {
            reset();
        }

        mBinding.ydyCancel.setOnClickListener {
            deleteTempFile()
            finish();
        }

        mBinding.ydyIconMic.setOnClickListener {
            // The mic button acts as a play/stop toggle only once recording has ended and a clip
            // exists.
            if (!mIsRecording && mRecordingFile != null) {
                if (mIsPlaying) {
                    stopPlay()
                } else {
                    play();
                }
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun generateFilePath(): String {
        val prefix = "snd-"
        val ext = ".mp3"
        val now = Calendar.getInstance()
        // Pads the millisecond to three digits, so 7 becomes "007"; the name is "snd-" plus 14
        // date digits, those 3 digits and ".mp3".
        val millisecond = now.get(Calendar.MILLISECOND).toString().padStart(3, padChar = '0')
        val fileName = prefix + DateFormat.format("yyyyMMddHHmmss", now) + millisecond + ext
        // Files go under a "sound" folder in the cache, which start creates if needed.
        return cacheDir.resolve("sound").resolve(fileName).path;
    }

    private fun play() {
        if (mIsPlaying) {
            return;
        }
        // The flag is set before the null check, so every failure path must clear it and restore
        // the play icon.
        mIsPlaying = true;
        mBinding.ydyIconMic.setImageResource(R.drawable.ydy_media_stop_play_voice);
        val file = mRecordingFile;
        if (file == null) {
            System.err.println("Record file is null!")
            mIsPlaying = false
            mBinding.ydyIconMic.setImageResource(R.drawable.ydy_media_play_voice);
            return;
        }
        try {
            // The player of an earlier play is released first.
            mMediaPlayer?.release()
            val mediaPlayer = MediaPlayer();
            mMediaPlayer = mediaPlayer;
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build()
            );
            // prepareAsync returns at once; playback begins only in this prepared callback.
            mediaPlayer.setOnPreparedListener { mp ->
                mp.start();
            }
            mediaPlayer.setOnCompletionListener {
                mIsPlaying = false;
                mBinding.ydyIconMic.setImageResource(R.drawable.ydy_media_play_voice)
            }
            mediaPlayer.setDataSource(Uri.fromFile(file).path);
            mediaPlayer.prepareAsync();
        } catch (e: Exception) {
            mIsPlaying = false;
            mBinding.ydyIconMic.setImageResource(R.drawable.ydy_media_play_voice);
            e.printStackTrace(System.err)
        }
    }


    private fun stopPlay() {
        if (!mIsPlaying) {
            return;
        }
        // The player is stopped but not released; the next play or onDestroy releases it.
        mMediaPlayer?.stop()
        mIsPlaying = false;
        mBinding.ydyIconMic.setImageResource(R.drawable.ydy_media_play_voice)
    }

    private fun reset() {
        deleteTempFile();
        mIsRecording = false;
        mBinding.ydyOk.setImageResource(R.drawable.ydy_media_record_voice)
        mBinding.ydyUndo.visibility = View.GONE;
        mBinding.ydyCancel.visibility = View.GONE;
        mBinding.ydyIconMic.visibility = View.GONE
        // Resets the time text, slides the label's top margin from 100 dp back to 200 dp over 100
        // ms and fades the mic out.
        mBinding.ydyRecordTime.text = "00:00.00"
        AniUtils.animate(AniUtils.dp2px(this, 100f), AniUtils.dp2px(this, 200f), { top ->
            val layoutParams = mBinding.ydyRecordTime.layoutParams;
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.topMargin = top;
            }
            mBinding.ydyRecordTime.layoutParams = layoutParams;
        }, duration = 100);
        AniUtils.animate(1f, 0f, { alpha ->
            mBinding.ydyIconMic.alpha = alpha
        });
    }

    private fun start() {
        if (mIsRecording) {
            return;
        }
        // Setting the flag first makes a second call return early.
        mIsRecording = true;
        val sndFile = File(generateFilePath())
        sndFile.parentFile?.mkdirs();
        mRecordingFile = sndFile;
        // The lambda puts the UI into review mode: ok shows the use icon, undo and cancel appear,
        // the mic becomes a play button, and ok is enabled again.
        mRecorder = SoundRecorder.startRecording(sndFile) {
            mIsRecording = false;
            mBinding.ydyOk.setImageResource(R.drawable.ydy_media_use_record)
            mBinding.ydyUndo.visibility = View.VISIBLE
            mBinding.ydyCancel.visibility = View.VISIBLE
            mBinding.ydyIconMic.setImageResource(R.drawable.ydy_media_play_voice)
            mBinding.ydyOk.isEnabled = true;
        }
        mBinding.ydyOk.setImageResource(R.drawable.ydy_media_stop_record_voice)
        mBinding.ydyIconMic.visibility = View.VISIBLE;
        mBinding.ydyIconMic.setImageResource(R.drawable.ydy_media_ic_mic)
        AniUtils.animate(AniUtils.dp2px(this, 200f), AniUtils.dp2px(this, 100f), { top ->
            val layoutParams = mBinding.ydyRecordTime.layoutParams;
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.topMargin = top;
            }
            mBinding.ydyRecordTime.layoutParams = layoutParams;
        }, duration = 100);
        AniUtils.animate(0f, 1f, { alpha ->
            mBinding.ydyIconMic.alpha = alpha
        });
        mBinding.ydyUndo.visibility = View.GONE;
        mBinding.ydyCancel.visibility = View.GONE;
        val beginTime = SystemClock.elapsedRealtime();
        val timer = Timer("recordingTimer", true);
        timer.schedule(object : TimerTask() {
            override fun run() {
                val currentTime = SystemClock.elapsedRealtime();
                val duration = currentTime - beginTime;
                // Worked example: 65430 ms gives 65430 % 1000 / 10 = 43, and formatElapsedTime(65)
                // gives "01:05", so the text is "01:05.43".
                val millis = (duration % 1000 / 10).toString().padStart(2, padChar = '0')
                val txt = DateUtils.formatElapsedTime(duration / 1000) + "." + millis;
                // TimerTask runs on the timer's background thread, so view updates and stop must
                // go through the UI thread; with maxDuration 5000, the first tick at or past 5000
                // ms stops recording.
                runOnUiThread {
                    mBinding.ydyRecordTime.text = txt;
                    if (0 <= maxDuration && maxDuration <= duration) {
                        stop()
                    }
                }
            }
        }, 0, 10);
        mRecordingTimer = timer;
    }

    fun stop() {
        if (!mIsRecording) {
            return;
        }
        // Cancelling the timer first ends the ticks; the lambda passed to startRecording handles
        // the UI change.
        mRecordingTimer?.cancel()
        mBinding.ydyOk.isEnabled = false;
        mRecorder?.stopRecording()
    }

    private fun onOk() {
        stopPlay()
        // Without a clip there is nothing to return, and the activity stays open.
        val sndFile: File = mRecordingFile ?: return;
        var targetUri: Uri? = null
        val captureFileUri = captureFileUri;
        if (captureFileUri != null) {
            targetUri = Uri.parse(captureFileUri);
            try {
                // The clip is copied through the content resolver, and the cache file is deleted
                // only after the copy succeeds.
                val outputStream = contentResolver.openOutputStream(targetUri);
                outputStream?.use { out ->
                    sndFile.inputStream().use { input ->
                        input.copyTo(out)
                    }
                } ?: throw IOException("Write file error")
            } catch (e: Exception) {
                // A target that cannot be written gives no result instead of a crash.
                e.printStackTrace(System.err)
                deleteTempFile()
                finish()
                return
            }
            sndFile.delete();
        }
        // Reuses the launching intent as the result; data is the target URI, or the cache file's
        // file URI when no target was given.
        intent.data = targetUri ?: Uri.fromFile(sndFile);
        intent.putExtra("fileType", "audio");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    private fun deleteTempFile() {
        this.mRecordingFile?.delete();
        this.mRecordingFile = null;
    }

    /**
     * Empty body: nothing is written to the bundles.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    }

    override fun onBackPressed() {
        // Recording and playback are stopped before the file is deleted, so it is not in use when
        // removed.
        stop()
        stopPlay()
        deleteTempFile()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player that stopPlay and the completion listener leave allocated.
        mMediaPlayer?.release()
    }
}
