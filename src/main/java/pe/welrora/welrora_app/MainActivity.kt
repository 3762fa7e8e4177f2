/*
 * Wires four Flutter channels to native code: feedback sounds, microphone permission and listening
 * control, a wake event stream, and copying a bundled AI model into app storage. The
 * microphoneRequested flag is shared between channels: start and listen set it, stop and onPause
 * clear it, and play receives it so sounds stay quiet while listening. A permission call keeps its
 * Result until onRequestPermissionsResult answers it. onPause halts sounds and the listener, and
 * onDestroy closes both.
 */
package pe.welrora.welrora_app

import android.Manifest
import android.content.pm.PackageManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {
  private var wakeListener: WakeListener? = null
  /**
   * Holds the Dart result of a permission request in flight. Only one can wait at a time, so a
   * second call gets a permission_pending error until the system answers.
   */
  private var microphonePermission: MethodChannel.Result? = null
  /**
   * True from start or listen until stop or onPause. Because it is passed to play, which returns
   * false while it is set, no feedback sound plays over the microphone.
   */
  private var microphoneRequested = false
  private var sounds: UiSounds? = null

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    val listener = WakeListener(applicationContext)
    wakeListener = listener
    val feedback = UiSounds(applicationContext)
    sounds = feedback
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "pe.welrora/feedback").setMethodCallHandler { call, result ->
      when (call.method) {
        "play" -> result.success(feedback.play(call.arguments as? String ?: "", microphoneRequested))
        "setEnabled" -> {
          // Only a literal true enables sounds; any other argument, null included, disables them.
          feedback.setEnabled(call.arguments == true)
          result.success(null)
        }
        "getEnabled" -> result.success(feedback.getEnabled())
        else -> result.notImplemented()
      }
    }
    EventChannel(flutterEngine.dartExecutor.binaryMessenger, "pe.welrora/wake-events").setStreamHandler(listener)
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "pe.welrora/wake").setMethodCallHandler { call, result ->
      when (call.method) {
        "permission" -> {
          if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            result.success(true)
          } else if (microphonePermission == null) {
            microphonePermission = result
            // The same request code is matched in onRequestPermissionsResult to find this request.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 5411)
          } else {
            result.error("permission_pending", "Hay un permiso pendiente", null)
          }
        }
        "start" -> {
          microphoneRequested = true
          // Any sound still playing is cut off before listening begins.
          sounds?.stop()
          listener.start(result)
        }
        "listen" -> {
          microphoneRequested = true
          sounds?.stop()
          // The mode argument falls back to "dictation" when absent, while "start" passes no mode
          // at all.
          listener.start(result, call.argument<String>("mode") ?: "dictation")
        }
        "stop" -> {
          microphoneRequested = false
          listener.stop(result)
        }
        else -> result.notImplemented()
      }
    }
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "pe.welrora/ai-assets").setMethodCallHandler { call, result ->
      if (call.method != "prepareModel") {
        result.notImplemented()
        return@setMethodCallHandler
      }
      val context = applicationContext
      // The large copy runs off the main thread, and both outcomes are posted back with
      // runOnUiThread because Flutter results are answered on the platform thread.
      Thread {
        try {
          val target = File(context.filesDir, "welrora-qwen-0.5b-v1.gguf")
          // A missing or undersized model file is copied again from the bundled asset.
          if (!target.exists() || target.length() < 100_000_000L) {
            // Copying into a .part file and renaming only afterwards means an interrupted copy
            // never leaves a partial file under the target name.
            val temporary = File(context.filesDir, "welrora-qwen-0.5b-v1.gguf.part")
            context.assets.open("ai/model.gguf").use { input -> temporary.outputStream().use { input.copyTo(it, 65536) } }
            // A failed rename throws with this message, which the catch below returns as an
            // ai_model error.
            check(temporary.renameTo(target)) { "No se pudo preparar el modelo de IA" }
          }
          runOnUiThread { result.success(target.absolutePath) }
        } catch (error: Exception) {
          runOnUiThread { result.error("ai_model", error.message, null) }
        }
      }.start()
    }
  }

  override fun onPause() {
    microphoneRequested = false
    sounds?.stop()
    // No Dart call is waiting here, so stop gets no Result.
    wakeListener?.stop(null)
    super.onPause()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == 5411) {
      // An empty grantResults answers false.
      microphonePermission?.success(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      // Clearing the slot lets the next permission call start a new request.
      microphonePermission = null
    }
  }

  override fun onDestroy() {
    wakeListener?.close()
    sounds?.close()
    super.onDestroy()
  }
}
