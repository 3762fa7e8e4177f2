package pe.welrora.welrora_app

import android.content.Context
import android.media.AudioManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: plays the host and the Dart side through the calls file (-Dcalls) with the microphone
 * fed from a 16 kHz mono 16-bit WAV file (-Dmicrophone), printing every reply and event.
 */
@RunWith(RobolectricTestRunner::class)
class WelroraHost {
  @Test
  fun run() {
    val host = HostSide(wavSamples(File(System.getProperty("microphone")))) { event ->
      println("event " + event.mapValues { (_, value) -> if (value is ByteArray) "<${value.size} bytes ${String(value, 0, 4, Charsets.US_ASCII)}...>" else value })
    }
    val activity = host.activity
    for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
      // The limit of 3 keeps spaces inside the JSON, so pe.welrora/wake listen {"mode":
      // "dictation"} yields the channel, the method and the whole object.
      val words = line.split(' ', limit = 3)
      println("> $line")
      when (words[0]) {
        "grant", "deny", "cancel" -> host.answerDialog(words[0])
        "wait" -> host.wait(words[1].toLong())
        "silent" -> (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = AudioManager.RINGER_MODE_SILENT
        "pause" -> host.controller.pause()
        "destroy" -> host.controller.stop().destroy()
        else -> host.call(words[0], words[1], words.getOrNull(2)?.let { argument(JSONTokener(it).nextValue()) }) { println("${words[0]} ${words[1]} -> $it") }
      }
      host.wait(10)
    }
  }

  // A JSON object is handed on as a map, as the Dart side's codec does.
  private fun argument(value: Any?): Any? =
    if (value is JSONObject) value.keys().asSequence().associateWith { argument(value.get(it)) } else value

  private fun wavSamples(file: File): ShortArray {
    val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    var offset = 12
    // Chunks follow the 12-byte RIFF header, each as a 4-byte id and a 4-byte size; a 16-byte fmt
    // chunk moves offset from 12 to 36.
    while (String(bytes.array(), offset, 4, Charsets.US_ASCII) != "data") offset += 8 + bytes.getInt(offset + 4)
    val samples = ShortArray(bytes.getInt(offset + 4) / 2)
    bytes.position(offset + 8)
    bytes.asShortBuffer().get(samples)
    return samples
  }
}
