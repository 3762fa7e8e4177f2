/*
 * Drives the feedback channel through HostSide, whose setup marks the three samples loaded. It
 * checks that play answers true only for a known name, while sounds are enabled and the ringer is
 * not silent.
 */
package pe.welrora.welrora_app

import android.content.Context
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
  private val feedback = "pe.welrora/feedback"

  @Test
  fun loadedSamplePlaysAndEnabledIsKept() {
    val host = HostSide()
    assertEquals("success true", host.reply(feedback, "play", "success"))
    assertEquals("success null", host.reply(feedback, "setEnabled", false))
    assertEquals("success false", host.reply(feedback, "getEnabled"))
    // The default of true means this passes only if setEnabled(false) really stored the key.
    assertFalse(host.activity.getSharedPreferences("welrora_feedback", Context.MODE_PRIVATE).getBoolean("enabled", true))
    assertEquals("success false", host.reply(feedback, "play", "success"))
  }

  @Test
  fun playRefusesUnknownNameAndSilentRinger() {
    val host = HostSide()
    assertEquals("success false", host.reply(feedback, "play", "chime"))
    (host.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = AudioManager.RINGER_MODE_SILENT
    assertEquals("success false", host.reply(feedback, "play", "success"))
  }
}
