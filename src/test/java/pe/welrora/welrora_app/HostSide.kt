/*
 * Builds the Robolectric world that every test and the start example share, and relays the Dart
 * side's calls and events. Init order matters: the fake microphone source goes in before setup,
 * then the SoundPool's samples are marked loaded, then the wake event stream is subscribed. Each
 * event lands in events before onEvent sees it. call flattens each reply to a string, and reply
 * pairs it with wait so that replies posted to the main looper still arrive.
 */
package pe.welrora.welrora_app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.media.SoundPool
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The host's part in a run, shared by the start example and the tests: Robolectric builds
 * MainActivity, each recording hears [microphone] (16 kHz mono samples) from its start at the pace
 * of real time with silence after its end, the platform reports the three samples loaded, and the
 * channels are called as the Dart side calls them.
 */
class HostSide(microphone: ShortArray = ShortArray(0), onEvent: (Map<*, *>) -> Unit = {}) {
  val events = mutableListOf<Map<*, *>>()
  val controller = Robolectric.buildActivity(MainActivity::class.java)
  val activity: MainActivity
  private val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

  init {
    // Keyed by record, so every new recording starts the microphone at sample 0 and keeps its own
    // place.
    val positions = ConcurrentHashMap<AudioRecord, Int>()
    ShadowAudioRecord.setSourceProvider { record ->
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
          // One millisecond per 16 samples at 16 kHz: a read of 1600 shorts sleeps 100 ms, which
          // paces the feed at real time.
          Thread.sleep(sizeInShorts / 16L)
          val start = positions.getOrDefault(record, 0)
          // Past the end of microphone, getOrElse gives 0, so the recording hears silence instead
          // of failing.
          for (index in 0 until sizeInShorts) audioData[offsetInShorts + index] = microphone.getOrElse(start + index) { 0 }
          positions[record] = start + sizeInShorts
          return sizeInShorts
        }
      }
    }
    activity = controller.setup().get()
    // Reaches the private sounds field, then its private pool, by reflection; renaming either one
    // breaks every test at construction.
    val sounds = MainActivity::class.java.getDeclaredField("sounds").apply { isAccessible = true }.get(activity)
    val pool = UiSounds::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(sounds) as SoundPool
    for (sample in listOf(R.raw.welrora_success, R.raw.welrora_saved, R.raw.welrora_undo)) shadowOf(pool).notifyResourceLoaded(sample, true)
    messenger.streamHandlers.getValue("pe.welrora/wake-events").onListen(null) {
      events += it as Map<*, *>
      onEvent(it)
    }
  }

  fun grantMicrophone() = shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

  /**
   * The user's [answer] (grant, deny or cancel) in the system's microphone dialog, returned for the
   * request that Robolectric recorded; grant also grants the permission.
   */
  fun answerDialog(answer: String) {
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    if (answer == "grant") grantMicrophone()
    val result = if (answer == "grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Cancel returns no data; otherwise the result names the microphone permission with the chosen
    // grant or denial.
    shadowOf(activity).receiveResult(request, if (answer == "cancel") Activity.RESULT_CANCELED else Activity.RESULT_OK, if (answer == "cancel") null else
      Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.RECORD_AUDIO)).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
  }

  /** Calls [method] on [channel]; [answer] gets the reply as "success VALUE", "error CODE: MESSAGE" or "notImplemented". */
  fun call(channel: String, method: String, argument: Any? = null, answer: (String) -> Unit) {
    messenger.methodHandlers.getValue(channel).onMethodCall(MethodCall(method, argument), object : MethodChannel.Result {
      override fun success(result: Any?) = answer("success $result")
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error $errorCode: $errorMessage")
      override fun notImplemented() = answer("notImplemented")
    })
  }

  /** Calls and waits up to 5 s for the reply. */
  fun reply(channel: String, method: String, argument: Any? = null): String? {
    var reply: String? = null
    call(channel, method, argument) { reply = it }
    // If no reply comes within 5 s, null is returned.
    wait(5_000) { reply != null }
    return reply
  }

  /** Lets [millis] pass, in real time and on the main looper's clock, until [done]. */
  fun wait(millis: Long, done: () -> Boolean = { false }) {
    // Runs millis / 10 steps of 10 ms each, so 600 gives 60 steps and anything under 10 gives
    // none; done is checked after each idle and before the sleep.
    for (step in 0 until millis / 10) {
      shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
      if (done()) return
      Thread.sleep(10)
    }
  }
}
