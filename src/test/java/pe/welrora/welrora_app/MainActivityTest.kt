/*
 * Checks that the ai-assets channel copies the bundled model into files, that each channel answers
 * an unknown method with notImplemented, and that destroying the activity stops the wake events.
 */
package pe.welrora.welrora_app

import java.io.File
import java.util.concurrent.RejectedExecutionException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun prepareModelCopiesTheAsset() {
    val host = HostSide()
    val path = host.reply("pe.welrora/ai-assets", "prepareModel")!!.removePrefix("success ")
    assertEquals(File(host.activity.filesDir, "welrora-qwen-0.5b-v1.gguf").absolutePath, path)
    // Compares bytes with the asset, so a truncated copy fails too.
    assertArrayEquals(host.activity.assets.open("ai/model.gguf").readBytes(), File(path).readBytes())
  }

  @Test
  fun unknownMethodsAreNotImplemented() {
    val host = HostSide()
    for (channel in listOf("pe.welrora/feedback", "pe.welrora/wake", "pe.welrora/ai-assets")) assertEquals("notImplemented", host.reply(channel, "nope"))
  }

  @Test
  fun destroyClosesTheListener() {
    val host = HostSide()
    host.grantMicrophone()
    host.reply("pe.welrora/wake", "start")
    host.controller.destroy()
    val count = host.events.size
    host.wait(600)
    assertEquals(count, host.events.size)
    // After destroy, the start call is expected to throw RejectedExecutionException, as an
    // executor does once it is shut down.
    assertThrows(RejectedExecutionException::class.java) { host.call("pe.welrora/wake", "start") {} }
  }
}
