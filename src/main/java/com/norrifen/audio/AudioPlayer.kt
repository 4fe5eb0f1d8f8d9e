/*
 * Plays one audio Uri at a time through a single shared MediaPlayer reached through
 * defaultInstance. play() ends any current playback, prepares and starts a new player on the
 * calling thread, and stores a callback. That callback runs at most once on the main thread, with
 * -1 if preparing failed, 0 when playback completes, or 1 when stop() ends it. isPlaying() follows
 * currentUri rather than the player, so it stays true until that callback task has run.
 */
package com.norrifen.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AudioPlayer private constructor() {

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Taken and cleared under the lock in notifyCompletion, so only the first notification after a
     * play() delivers it.
     */
    private var completionCallback: ((Int) -> Unit)? = null

    @Volatile
    private var currentUri: Uri? = null

    /**
     * Clearing mediaPlayer makes getDuration and getCurrentPosition return -1 afterwards.
     */
    private fun stopAndRelease() {
        synchronized(this) {
            mediaPlayer?.apply {
                stop()
                reset()
                release()
            }
            mediaPlayer = null
        }
    }

    // Result codes: -1 when preparing failed, 0 when playback completed, 1 when stopped
    private fun notifyCompletion(resultCode: Int) {
        val callback: ((Int) -> Unit)?
        synchronized(this) {
            callback = completionCallback
            completionCallback = null
        }
        GlobalScope.launch(Dispatchers.Main) {
            // Cleared only when the posted task runs, so isPlaying() stays true until then; a play()
            // started since holds a callback again and keeps its uri.
            synchronized(this@AudioPlayer) {
                if (completionCallback == null) currentUri = null
            }
            callback?.invoke(resultCode)
        }
    }

    fun play(context: Context, uri: Uri, onCompletionU: (Int) -> Unit) {
        synchronized(this) {
            // The previous callback is captured with result 1 before this one is stored, so the
            // two never mix.
            if (isPlaying()) {
                stop()
            }
            currentUri = uri
            completionCallback = onCompletionU

            val newMediaPlayer = MediaPlayer()
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    newMediaPlayer.setAudioAttributes(
                            AudioAttributes.Builder()
                                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                    .build()
                    )
                } else {
                    newMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
                }
                newMediaPlayer.setDataSource(context, uri)
                // prepare() blocks the calling thread, while the lock is held, until the source is
                // ready.
                newMediaPlayer.prepare()
                newMediaPlayer.start()
            } catch (e: IOException) {
                Log.w("AudioPlayer", "Prepare fail: ${e.message}")
                newMediaPlayer.reset()
                newMediaPlayer.release()
                // currentUri was already set, and the posted task clears it because no callback
                // remains.
                notifyCompletion(-1)
                return
            } catch (e: IllegalArgumentException) {
                Log.w("AudioPlayer", "Prepare fail: ${e.message}")
                newMediaPlayer.reset()
                newMediaPlayer.release()
                notifyCompletion(-1)
                return
            }

            mediaPlayer = newMediaPlayer
            // On natural completion the player is released first, then the callback receives 0.
            newMediaPlayer.setOnCompletionListener {
                stopAndRelease()
                notifyCompletion(0)
            }
        }
    }

    fun isPlaying() = currentUri != null

    fun stop() {
        stopAndRelease()
        notifyCompletion(1)
    }

    fun getDuration() = mediaPlayer?.duration ?: -1

    fun getCurrentPosition() = mediaPlayer?.currentPosition ?: -1

    companion object {
        /**
         * The private constructor makes this the only instance.
         */
        private val instance = AudioPlayer()

        val defaultInstance: AudioPlayer = instance
    }
}
