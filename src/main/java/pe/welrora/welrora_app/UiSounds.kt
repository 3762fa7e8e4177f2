/*
 * Plays three short bundled UI sounds through a one-stream SoundPool, gated by a stored enabled
 * flag (on by default), the caller's microphone flag and a normal ringer mode. Samples load
 * asynchronously: the load listener records each id that finished with status 0, and play refuses
 * any id not yet recorded. Only the latest stream is tracked, so play stops it before starting
 * another, and close releases the pool.
 */
package pe.welrora.welrora_app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool

class UiSounds(context: Context) {
  private val preferences = context.getSharedPreferences("welrora_feedback", Context.MODE_PRIVATE)
  private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  /**
   * Filled from the load callback; a sample that failed or is still loading is missing, so play
   * returns false for it.
   */
  private val loaded = mutableSetOf<Int>()
  private val pool = SoundPool.Builder().setMaxStreams(1).setAudioAttributes(
    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
  ).build().apply { setOnLoadCompleteListener { _, sample, status -> if (status == 0) loaded += sample } }
  private val samples = mapOf(
    "success" to pool.load(context, R.raw.welrora_success, 1),
    "saved" to pool.load(context, R.raw.welrora_saved, 1),
    "undo" to pool.load(context, R.raw.welrora_undo, 1),
  )
  /**
   * Zero means no stream; SoundPool.play also returns 0 on failure.
   */
  private var stream = 0

  fun getEnabled() = preferences.getBoolean("enabled", true)

  fun setEnabled(value: Boolean) {
    preferences.edit().putBoolean("enabled", value).apply()
    // Disabling also cuts off a sound already playing.
    if (!value) stop()
  }

  fun play(name: String, microphoneActive: Boolean): Boolean {
    // Silent and vibrate modes suppress sounds.
    if (!getEnabled() || microphoneActive || manager.ringerMode != AudioManager.RINGER_MODE_NORMAL) return false
    val sample = samples[name] ?: return false
    if (sample !in loaded) return false
    stop()
    // Both channels play at volume 0.35, priority 1, with no loop and normal rate.
    stream = pool.play(sample, 0.35f, 0.35f, 1, 0, 1f)
    return stream != 0
  }

  fun stop() {
    if (stream != 0) pool.stop(stream)
    stream = 0
  }

  fun close() {
    stop()
    pool.release()
  }
}
