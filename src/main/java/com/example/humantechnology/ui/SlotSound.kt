/*
 * Plays the slot machine's sounds. A looping roll hum and a short tick share one SoundPool, and
 * the win clip plays through a MediaPlayer. Samples load asynchronously, and the load listener
 * sets the ready flags. Because startRoll records the request, a roll asked for before loading
 * begins once the sample is ready. stopRoll fades the hum with posts to the main thread, and
 * release turns every later call into a no-op.
 */
package com.example.humantechnology.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.humantechnology.R

/**
 * 抽奖音效播放（音频取自 res/raw）：
 *  - 转轮：SoundPool 循环播放的电机嗡鸣，停轮时淡出
 *  - 每颗停轮 / 跳过：“咔哒”落锁声
 *  - 中奖：MediaPlayer 播放庆祝音效；大奖追加一串逐步升调的咔哒声
 */
class SlotSound(context: Context) {

    private companion object {
        const val TAG = "SlotSound"
        /**
         * Tick priority is above roll priority, so if all six streams are busy, SoundPool keeps
         * ticks ahead of the hum.
         */
        const val ROLL_PRIORITY = 4
        const val TICK_PRIORITY = 6
        const val ROLL_VOLUME = 0.8f
    }

    private val appContext = context.applicationContext
    private val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(6)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    private val handler = Handler(Looper.getMainLooper())

    private var rollId = 0
    private var tickId = 0
    private var winPlayer: MediaPlayer? = null

    private var rollReady = false
    private var tickReady = false
    /**
     * rollWanted lets a roll requested before its sample finishes loading start as soon as the
     * load completes.
     */
    private var rollWanted = false      // startRoll 可能早于加载完成，记住意愿，加载完自动起鸣
    /**
     * A value of 0 means no hum stream is playing.
     */
    private var rollStream = 0
    /**
     * This is the level the fade in stopRoll scales down from.
     */
    private var rollVolume = 0f
    private var released = false

    init {
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status != 0) {
                Log.w(TAG, "sample load failed id=$sampleId status=$status")
                return@setOnLoadCompleteListener
            }
            when {
                // The sampleId != 0 guard stops a callback from matching rollId while it still
                // holds its initial 0.
                sampleId != 0 && sampleId == rollId -> {
                    rollReady = true
                    if (rollWanted) playRoll()
                }
                sampleId == tickId -> tickReady = true
            }
        }
        rollId = pool.load(appContext, R.raw.slot_roll_loop, 1)
        tickId = pool.load(appContext, R.raw.slot_tick, 1)
    }

    /** 开始转轮时播放电机嗡鸣 */
    fun startRoll() {
        if (released) return
        rollWanted = true
        if (rollReady) playRoll()
    }

    private fun playRoll() {
        // The non-zero stream guard stops repeated starts from layering several loops.
        if (released || rollStream != 0) return
        rollVolume = ROLL_VOLUME
        // A loop count of -1 repeats the sample until it is stopped.
        rollStream = pool.play(rollId, rollVolume, rollVolume, ROLL_PRIORITY, -1, 1f)
    }

    /** 全部停轮：嗡鸣分步淡出后停止 */
    fun stopRoll(fadeMs: Long = 90) {
        rollWanted = false
        // The stream is captured and the field cleared first, so a new startRoll during the fade
        // opens a fresh stream while the queued steps act on the old one.
        val s = rollStream
        rollStream = 0
        if (s == 0) return
        val steps = 6
        // With the default 90 ms, the volume drops from 0.8 to about 0.67, 0.53, 0.4, 0.27, 0.13
        // and 0 at 15 ms intervals, then the stream stops at 110 ms.
        for (i in 1..steps) {
            val v = rollVolume * (1f - i.toFloat() / steps)
            handler.postDelayed({ pool.setVolume(s, v, v) }, fadeMs * i / steps)
        }
        handler.postDelayed({ pool.stop(s) }, fadeMs + 20)
    }

    /** 单颗停轮 / 跳过的落锁“咔哒”。 */
    fun playTick(volume: Float = 0.42f, rate: Float = 1f) {
        // Ticks requested before the sample loads are dropped, not queued.
        if (released || !tickReady) return
        pool.play(tickId, volume, volume, TICK_PRIORITY, 0, rate.coerceIn(0.5f, 2f))
    }

    /**
     * 中奖音效：先释放上一次的播放器，再播放庆祝音效。
     *  - triple=true：满音量
     *  - triple=false：较低音量
     */
    fun playWin(triple: Boolean) {
        if (released) return
        // runCatching absorbs state errors from a player that is already stopped or released.
        winPlayer?.let {
            runCatching { if (it.isPlaying) it.stop() }
            runCatching { it.release() }
        }
        // A null result or a thrown error skips the sound after a log line.
        val mp = runCatching { MediaPlayer.create(appContext, R.raw.slot_win_celebration) }.getOrNull()
        if (mp == null) {
            Log.w(TAG, "win sound create failed")
            return
        }
        winPlayer = mp
        val vol = if (triple) 1f else 0.45f
        mp.setVolume(vol, vol)
        mp.setOnCompletionListener {
            it.release()
            // The field is cleared only if no newer player has replaced it.
            if (winPlayer === it) winPlayer = null
        }
        mp.start()
    }

    /**
     * 大奖：播放满音量中奖音效，并每隔 70ms 追加一声逐步升调的咔哒。
     */
    fun playJackpot() {
        if (released) return
        playWin(true)
        // Eight ticks go out at 0, 70, … 490 ms, each with a higher rate.
        val rates = floatArrayOf(1.05f, 1.2f, 1.35f, 1.5f, 1.65f, 1.8f, 1.95f, 2f)
        rates.forEachIndexed { i, rate ->
            handler.postDelayed({ playTick(0.5f, rate) }, i * 70L)
        }
    }

    /** 释放 SoundPool 与所有播放器。 */
    fun release() {
        if (released) return
        released = true
        rollWanted = false
        stopRoll(0)
        winPlayer?.let {
            runCatching { if (it.isPlaying) it.stop() }
            runCatching { it.release() }
        }
        winPlayer = null
        // Removing the posts keeps pending fade steps and jackpot ticks from reaching the pool
        // after it is released.
        handler.removeCallbacksAndMessages(null)
        pool.release()
    }
}
