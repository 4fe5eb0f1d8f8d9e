/*
 * Wraps one shared MediaRecorder in a small IDLE → PREPARED → RECORDING state machine, reached
 * through getInstance. prepareRecord first tears down any earlier recorder with stopRecord, then
 * configures a new one and stores it as PREPARED. startPreparedRecord moves it to RECORDING, and
 * stopRecord releases it and returns to IDLE; startRecord chains the first two steps. While
 * recording, startMonitorAmplitude runs a single coroutine that polls getAmplitude and posts each
 * value to the main thread. Public methods synchronize on the instance, and setError delivers
 * error callbacks on the main dispatcher.
 */
package com.norrifen.audio

import android.content.Context
import android.media.MediaRecorder
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioRecorder private constructor() {

    companion object {
        /**
         * Built eagerly with the companion, so every caller shares this one recorder and its
         * state.
         */
        private val instance = AudioRecorder()

        fun getInstance(): AudioRecorder = instance
    }

    enum class ErrorCode {
        ERROR_SDCARD_ACCESS,
        ERROR_INTERNAL,
        ERROR_NOT_PREPARED,
        ERROR_NOT_RECORDING,
    }

    interface ErrorListener {
        fun onError(error: ErrorCode)
    }

    private var listener: ErrorListener? = null
    @Volatile
    private var recorder: MediaRecorder? = null
    /**
     * Wall-clock milliseconds set on a successful start; stopRecord subtracts it to get the
     * recorded length.
     */
    private var recordStartTime = 0L
    private var monitorJob: Job? = null
    private var state = State.IDLE

    private enum class State {
        IDLE,
        PREPARED,
        RECORDING,
    }

    private fun notifyError(error: ErrorCode) {
        listener?.onError(error)
    }

    /**
     * 开始录制音频.
     *
     * @param context  上下文.
     * @param path     文件路径.
     * @param audioSource 音频采集来源.
     * @param outputFormat 用编码/压缩格式来输出或容器(如InputSurface).
     * @param audioEncoder 指定输出文件的编码方式.
     * @param sampleRate 设置录音的采样率.
     * @param bitRate 设置录音的编码比特率.
     * @return 当成功开始录制音频返回`true`，否则返回`false`.
     */
    @Synchronized
    suspend fun startRecord(
        context: Context,
        path: String,
        audioSource: Int = MediaRecorder.AudioSource.MIC,
        outputFormat: Int = MediaRecorder.OutputFormat.MPEG_4,
        audioEncoder: Int = MediaRecorder.AudioEncoder.AAC,
        sampleRate: Int = 44100,
        bitRate: Int = 44100
    ): Boolean {
        // The returned value reflects the state after both steps: a failed prepare or a failed
        // start leaves state short of RECORDING, so false comes back.
        if (prepareRecord(
                context,
                path,
                audioSource,
                outputFormat,
                audioEncoder,
                sampleRate,
                bitRate
            )
        ) {
            startPreparedRecord()
        }
        return isRecording
    }

    private suspend fun setError(error: ErrorCode) {
        // Error callbacks raised through here run on the main dispatcher, whatever thread the
        // caller suspended on.
        withContext(Dispatchers.Main) {
            notifyError(error)
        }
    }

    /**
     * 开始录音.
     *
     * @return 当成功开始录音返回`true`，否则返回`false`.
     */
    @Synchronized
    suspend fun startPreparedRecord(): Boolean {
        // Starting needs both a recorder and the PREPARED state; any other combination falls
        // through to ERROR_NOT_PREPARED.
        recorder?.let { recorder ->
            if (state == State.PREPARED) {
                try {
                    recorder.start()
                } catch (e: RuntimeException) {
                    Log.w("AudioRecorder", "Start fail: ${e.message}")
                    setError(ErrorCode.ERROR_INTERNAL)
                    // A failed start resets and releases the native recorder and clears the field,
                    // so another attempt needs a new prepareRecord.
                    recorder.reset()
                    recorder.release()
                    this.recorder = null
                    return false
                }
                recordStartTime = System.currentTimeMillis()
                state = State.RECORDING
                return true
            }
        }

        setError(ErrorCode.ERROR_NOT_PREPARED)
        return false
    }

    val isRecording: Boolean
        get() = state == State.RECORDING

    /**
     * 开始监控音量.
     *
     * @param duration               时间间隔.
     * @param onAmplitudeChanged          间隔时间回调.
     * @return 成功开始监控返回`true`，否则返回`false`.
     */
    @Synchronized
    fun startMonitorAmplitude(duration: Long, onAmplitudeChanged: (amplitude: Float) -> Unit): Boolean {
        // Monitoring needs an active recording; otherwise the listener is notified directly on the
        // calling thread.
        if (recorder == null || state != State.RECORDING) {
            notifyError(ErrorCode.ERROR_NOT_RECORDING)
            return false
        }

        // Cancels any earlier poller, so at most one monitor job runs at a time.
        cancelMonitor()

        monitorJob = GlobalScope.launch {
            if (!isActive) {
                return@launch
            }
            // The first sample comes one interval after launch: with duration 100, callbacks fire
            // at about 100, 200 and 300 ms and so on, until cancellation ends the loop at the
            // isActive check or inside delay.
            delay(duration)
            while (true) {
                val amplitude = getAmplitude()
                withContext(Dispatchers.Main) {
                    onAmplitudeChanged(amplitude.toFloat())
                }
                if (!isActive) {
                    break
                }
                delay(duration)
            }
        }
        return true
    }

    /**
     * 获取当前录制音频的音量大小.
     *
     * @return 当前录音音量.
     */
    @Synchronized
    fun getAmplitude(): Int {
        // Outside RECORDING this returns 0, so a poller still running after stopRecord keeps
        // reporting 0 until cancelMonitor is called; maxAmplitude gives the peak since its
        // previous read, so each poll covers one interval.
        return if (state != State.RECORDING) {
            0
        } else recorder!!.maxAmplitude
    }


    /**
     * 准备录制.
     *
     * @param context  上下文.
     * @param path     文件路径.
     * @param audioSource 音频采集来源.
     * @param outputFormat 用编码/压缩格式来输出或容器(如InputSurface).
     * @param audioEncoder 指定输出文件的编码方式.
     * @param sampleRate 设置录音的采样率.
     * @param bitRate 设置录音的编码比特率.
     * @return 当成功准备开始录制返回`true`，否则返回`false`.
     */
    @Synchronized
    suspend fun prepareRecord(
        context: Context,
        path: String,
        audioSource: Int,
        outputFormat: Int,
        audioEncoder: Int,
        sampleRate: Int,
        bitRate: Int
    ): Boolean {
        // Any earlier recorder is stopped and released first, which leaves state IDLE even when
        // the checks below fail.
        stopRecord()
        // When this check fails, the method returns false without notifying the listener.
        if (!PremiumGate.INSTANCE.isUnlocked(context)) {
            return false
        }
        val recorder = MediaRecorder()
        try {
            // MediaRecorder needs the audio source before the output format, and the format before
            // the encoder and prepare; reordering these calls makes them throw
            // IllegalStateException.
            recorder.setAudioSource(audioSource)
            recorder.setOutputFormat(outputFormat)
            recorder.setAudioSamplingRate(sampleRate)
            recorder.setAudioEncodingBitRate(bitRate)
            recorder.setAudioEncoder(audioEncoder)
            recorder.setOutputFile(path)
            recorder.prepare()
        } catch (e: Exception) {
            Log.w("AudioRecorder", "Prepare fail: ${e.message}")
            // Only the half-configured local recorder is released here; the field is still null
            // from the earlier stopRecord.
            setError(ErrorCode.ERROR_INTERNAL)
            recorder.reset()
            recorder.release()
            return false
        }
        this.recorder = recorder
        state = State.PREPARED
        return true
    }

    /**
     * 停止录制.
     *
     * @return 成功停止时返回录制时长(秒)，否则返回-1.
     */
    @Synchronized
    fun stopRecord(): Int {
        if (recorder != null) {
            // Stays -1 when the recorder was only prepared or when stop throws.
            var result = -1
            if (state == State.RECORDING) {
                try {
                    // Short pause before stopping the recorder
                    Thread.sleep(300)
                    recorder!!.stop()
                    // Counts whole seconds, truncated, and includes the 300 ms pause: started at t
                    // and stopped at t+4.7 s gives 4.
                    result = ((System.currentTimeMillis() - recordStartTime) / 1000).toInt()
                } catch (e: RuntimeException) {
                    // stop throws when no audio data was captured; the recorder is still reset and
                    // released below.
                    Log.w("AudioRecorder", "Stop fail(no audio data recorded): ${e.message}")
                } catch (e: InterruptedException) {
                    Log.w("AudioRecorder", "Stop fail(InterruptedException): ${e.message}")
                }
            }
            // Reset and release are guarded separately, so a failure in one neither skips the
            // other nor leaves the field set.
            try {
                recorder!!.reset()
            } catch (e: RuntimeException) {
                Log.w("AudioRecorder", "Reset fail ${e.message}")
            }
            try {
                recorder!!.release()
            } catch (e: RuntimeException) {
                Log.w("AudioRecorder", "Release fail ${e.message}")
            }
            // Clearing the recorder and setting state to IDLE is what the guards in the other
            // methods check.
            recorder = null
            state = State.IDLE
            return result
        }

        return -1
    }


    /**
     * 取消监听.
     */
    @Synchronized
    fun cancelMonitor() {
        // Does nothing when no job exists.
        monitorJob?.cancel()
        monitorJob = null
    }
}
