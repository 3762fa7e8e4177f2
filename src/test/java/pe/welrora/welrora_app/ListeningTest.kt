/*
 * Drives the wake channel with a tone microphone, which the model's words.txt and the tone
 * recognizer turn into words; the tests expect 300 Hz followed by 600 Hz to read as oye welrora.
 * Each test builds its own HostSide, mostly through granted, and the After method destroys its
 * activity.
 */
package pe.welrora.welrora_app

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListeningTest {
  private val wake = "pe.welrora/wake"
  private lateinit var host: HostSide

  // A sine of [hertz] for [seconds] at 16 kHz; 0 Hz is silence.
  private fun tone(hertz: Int, seconds: Double) = ShortArray((16_000 * seconds).toInt()) { (sin(2 * PI * hertz * it / 16_000) * 10_000).toInt().toShort() }

  /**
   * The 0.15 s gap is shorter than the 0.4 s of quiet that ends an utterance, so both tones land
   * in one final, which the silence after the feed then ends.
   */
  private fun granted(microphone: ShortArray = tone(300, 0.3) + tone(0, 0.15) + tone(600, 0.4)) =
    HostSide(microphone).also { host = it; it.grantMicrophone() }

  private fun waitForFinal() = host.wait(5_000) { host.events.any { it["final"] == true } }

  @After
  fun destroy() {
    host.controller.destroy()
  }

  @Test
  fun wakeStartSendsLevelsAndTextAfterCopyingTheModel() {
    granted()
    assertEquals("success null", host.reply(wake, "start"))
    waitForFinal()
    assertEquals(mapOf("noiseSuppression" to false), host.events.first())
    assertTrue(host.events.any { it.containsKey("level") })
    // The partial stays "oye welrora" over several reads and is sent once.
    assertEquals(1, host.events.count { it["text"] == "oye welrora" && it["final"] == false })
    val final = host.events.single { it["final"] == true }
    assertEquals("oye welrora", final["text"])
    assertTrue(final["confidence"] as Double > 0.9)
    val model = File(host.activity.filesDir, "wake-es-0.42")
    assertTrue(File(model, ".ready").exists() && File(model, "words.txt").exists())
  }

  @Test
  fun startWithoutPermissionFails() {
    host = HostSide()
    assertEquals("error microphone_permission: Permite el microfono de Welrora.", host.reply(wake, "start"))
  }

  @Test
  fun dictationEndsAtItsFinalWithTheAudio() {
    granted()
    host.reply(wake, "listen")
    waitForFinal()
    host.wait(600)
    val final = host.events.last()
    assertEquals("oye welrora", final["text"])
    val audio = final["audio"] as ByteArray
    assertEquals("RIFF", String(audio, 0, 4, Charsets.US_ASCII))
    // The RIFF size at bytes 4 to 7 counts everything after the id and the size field itself.
    assertEquals(audio.size - 8, ByteBuffer.wrap(audio, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int)
  }

  @Test
  fun dictationTimeoutSendsTheLastPartialAndAudio() {
    granted(tone(300, 37.0))
    host.reply(wake, "listen", mapOf("mode" to "dictation"))
    // One unbroken tone never has 0.4 s of quiet, so only a timeout can end it.
    host.wait(40_000) { host.events.any { it["final"] == true } }
    val final = host.events.last()
    assertEquals("oye", final["text"])
    // A 44-byte WAV header plus 35 s at 32000 bytes per second (16 kHz, 16-bit), so the audio is
    // expected to stop at the 35 s timeout, not at the feed's 37 s.
    assertEquals(44 + 35 * 32_000, (final["audio"] as ByteArray).size)
  }

  @Test
  fun confirmationHearsTextThenTimesOut() {
    granted()
    host.reply(wake, "listen", mapOf("mode" to "confirmation"))
    waitForFinal()
    assertEquals(null, host.events.single { it["final"] == true }["audio"])
    host.wait(20_000) { host.events.any { it.containsKey("error") } }
    assertEquals("No se completo la escucha. Repite Oye Welrora para intentarlo otra vez.", host.events.last()["error"])
  }

  @Test
  fun stopAndPauseEndListeningAndLetSoundsPlay() {
    granted()
    host.reply(wake, "start")
    host.wait(5_000) { host.events.any { it.containsKey("level") } }
    assertEquals("success false", host.reply("pe.welrora/feedback", "play", "success"))
    assertEquals("success null", host.reply(wake, "stop"))
    var count = host.events.size
    host.wait(600)
    assertEquals(count, host.events.size)
    assertEquals("success true", host.reply("pe.welrora/feedback", "play", "success"))
    host.reply(wake, "start")
    host.wait(5_000) { host.events.size > count + 1 }
    // Pausing is expected to end listening just as stop does, so no events may follow.
    host.controller.pause()
    count = host.events.size
    host.wait(600)
    assertEquals(count, host.events.size)
  }
}
