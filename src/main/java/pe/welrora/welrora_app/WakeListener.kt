/*
 * Captures 16 kHz mono microphone audio, feeds it to an offline Vosk recognizer and streams level,
 * partial and final transcript events to Flutter through the EventChannel sink. start runs setup
 * on a single worker thread: it releases any previous session, copies and loads the model once,
 * opens the recorder with optional noise suppression and echo cancellation, then hands reading to
 * a dedicated capture thread. A generation counter ties each session to a token. stop, close and
 * every new start increment it, which ends the capture loop and makes emit discard events from
 * older sessions.
 */
package pe.welrora.welrora_app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

class WakeListener(private val context: Context) : EventChannel.StreamHandler {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * A session is live only while this still equals its token, so any increment cancels it
     * without touching the recorder directly.
     */
    private val generation = AtomicInteger(0)
    private var events: EventChannel.EventSink? = null
    private var model: Model? = null
    private var recorder: AudioRecord? = null
    private var recognizer: Recognizer? = null
    private var suppressor: NoiseSuppressor? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var captureThread: Thread? = null

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) { events = sink }
    override fun onCancel(arguments: Any?) { events = null }

    fun start(result: MethodChannel.Result, mode: String = "wake") {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            result.error("microphone_permission", "Permite el microfono de Welrora.", null)
            return
        }
        // The token is taken before queueing, so a stop or newer start arriving while this task
        // waits makes the check below fail.
        val token = generation.incrementAndGet()
        worker.execute {
            try {
                // Stopping the old recorder unblocks its read; the old token is already stale, so
                // that loop breaks and the join inside returns.
                releaseMicrophone()
                if (model == null) {
                    // The bundled model is copied once; the marker file records a completed copy.
                    val directory = File(context.filesDir, "wake-es-0.42")
                    val marker = File(directory, ".ready")
                    if (!marker.exists()) {
                        copyAssetTree("wake-es", directory)
                        marker.writeText("vosk-small-es-0.42")
                    }
                    model = Model(directory.absolutePath)
                }
                // If a stop or another start came during model loading, the call still succeeds
                // but no microphone is opened.
                if (generation.get() != token) {
                    main.post { result.success(null) }
                    return@execute
                }
                val activeRecognizer = Recognizer(model, 16_000.0f)
                activeRecognizer.setWords(true)
                recognizer = activeRecognizer
                // At least 12,800 bytes, which is 6,400 samples or 0.4 s at 16 kHz 16-bit, or
                // twice the platform minimum if that is larger.
                val bufferSize = max(12_800, AudioRecord.getMinBufferSize(
                    16_000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                ) * 2)
                val activeRecorder = AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(16_000)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build(),
                    )
                    .setBufferSizeInBytes(bufferSize)
                    .build()
                recorder = activeRecorder
                // The recorder is stored before this check so the catch block's releaseMicrophone
                // still frees a half-initialized instance.
                if (activeRecorder.state != AudioRecord.STATE_INITIALIZED) {
                    throw IllegalStateException("No se pudo abrir el microfono")
                }
                if (NoiseSuppressor.isAvailable()) {
                    // Effects are best effort: a failed creation leaves the field null and capture
                    // proceeds without it.
                    try { suppressor = NoiseSuppressor.create(activeRecorder.audioSessionId)?.apply { setEnabled(true) } } catch (_: Exception) { suppressor = null }
                }
                if (AcousticEchoCanceler.isAvailable()) {
                    try { echoCanceler = AcousticEchoCanceler.create(activeRecorder.audioSessionId)?.apply { setEnabled(true) } } catch (_: Exception) { echoCanceler = null }
                }
                val suppressionEnabled = suppressor?.enabled == true
                activeRecorder.startRecording()
                if (activeRecorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    throw IllegalStateException("El microfono esta ocupado")
                }
                emit(token, mapOf("noiseSuppression" to suppressionEnabled))
                // The worker returns right after this, so it stays free for stop and release tasks
                // while the capture thread reads.
                captureThread = Thread({ capture(token, mode, activeRecorder, activeRecognizer) }, "WelroraSpeech").also { it.start() }
                main.post { result.success(null) }
            } catch (error: Throwable) {
                releaseMicrophone()
                main.post { result.error("local_speech", error.message, null) }
            }
        }
    }

    /**
     * Reads 3,200-sample chunks (0.2 s), emits a level and any changed transcript per chunk, and
     * ends on cancellation, a dictation final, a timeout or a read failure.
     */
    private fun capture(token: Int, mode: String, activeRecorder: AudioRecord, activeRecognizer: Recognizer) {
        try {
            val buffer = ShortArray(3_200)
            var lastPartial = ""
            val startedAt = System.currentTimeMillis()
            val pcm = if (mode == "dictation") ByteArrayOutputStream() else null
            while (generation.get() == token) {
                val count = activeRecorder.read(buffer, 0, buffer.size)
                if (count <= 0) {
                    // A non-positive read while still current is an error; after a stop or newer
                    // start it is the expected way out.
                    if (generation.get() == token) throw IllegalStateException("No se recibe audio del microfono")
                    break
                }
                // Dictation audio is kept for at most 35 s of 16 kHz 16-bit mono.
                if (pcm != null && pcm.size() + count * 2 <= 35 * 32_000) {
                    // Samples are written little-endian to match the WAV header built by wave.
                    val frame = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
                    for (index in 0 until count) frame.putShort(buffer[index])
                    pcm.write(frame.array())
                }
                var sum = 0.0
                for (index in 0 until count) sum += buffer[index] * buffer[index]
                val rms = sqrt(sum / count) / 32_768.0
                // The dBFS value is shifted by 60 and clamped to 0..12: rms 0.001 gives -60 + 60 =
                // 0, rms 0.004 gives about 12, and anything louder stays at 12.
                emit(token, mapOf("level" to (20 * log10(max(rms, 0.000001)) + 60).coerceIn(0.0, 12.0)))
                val accepted = activeRecognizer.acceptWaveForm(buffer, count)
                val json = JSONObject(if (accepted) activeRecognizer.result else activeRecognizer.partialResult)
                val text = json.optString(if (accepted) "text" else "partial").trim()
                // Repeated partial text is suppressed, but a final is emitted even when its text
                // equals the last partial.
                if (text.isNotEmpty() && (text != lastPartial || accepted)) {
                    lastPartial = text
                    val words = json.optJSONArray("result")
                    // The mean of each word's conf field, a missing conf counting as 0.0; null
                    // when the result array is absent or empty.
                    val confidence = if (words == null || words.length() <= 0) null else (0 until words.length()).map { words.getJSONObject(it).optDouble("conf", 0.0) }.average()
                    val event = mutableMapOf<String, Any?>("text" to text, "final" to accepted, "confidence" to confidence)
                    if (accepted && pcm != null) event["audio"] = wave(pcm.toByteArray())
                    emit(token, event)
                    // Dictation ends after its first final; wake and confirmation modes keep
                    // listening.
                    if (accepted && mode == "dictation") break
                }
                // Confirmation gives up after 18 s and dictation after 35 s; wake mode has no
                // timeout.
                val timeout = if (mode == "confirmation") 18_000L else 35_000L
                if (mode != "wake" && System.currentTimeMillis() - startedAt > timeout) {
                    // A timed-out dictation still returns the last partial text and buffered audio
                    // as a final event; other modes get an error.
                    if (pcm != null) emit(token, mapOf("text" to lastPartial, "final" to true, "audio" to wave(pcm.toByteArray())))
                    else emit(token, mapOf("error" to "No se completo la escucha. Repite Oye Welrora para intentarlo otra vez."))
                    break
                }
            }
        } catch (error: Exception) {
            if (generation.get() == token) emit(token, mapOf("error" to (error.message ?: "Fallo de audio")))
        } finally {
            // Only stops the recorder; releasing it and the recognizer is left to
            // releaseMicrophone on the worker.
            try { activeRecorder.stop() } catch (_: Exception) {}
        }
    }

    // Events from an older session (stale token) are dropped.
    private fun emit(token: Int, event: Map<String, Any?>) {
        main.post { if (generation.get() == token) events?.success(event) }
    }

    // Prepends a 44-byte RIFF header for 16 kHz, mono, 16-bit PCM.
    private fun wave(pcm: ByteArray): ByteArray {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(36 + pcm.size)
        header.put("WAVEfmt ".toByteArray(Charsets.US_ASCII)).putInt(16)
        header.putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        header.put("data".toByteArray(Charsets.US_ASCII)).putInt(pcm.size)
        return header.array() + pcm
    }

    /**
     * The increment happens at once on the caller's thread so the capture loop and pending events
     * stop before the queued release runs.
     */
    fun stop(result: MethodChannel.Result?) {
        generation.incrementAndGet()
        worker.execute { releaseMicrophone(); main.post { result?.success(null) } }
    }

    /**
     * Runs on the worker. The capture thread is joined before the recognizer and recorder it uses
     * are released; the model is kept for the next start.
     */
    private fun releaseMicrophone() {
        try { recorder?.stop() } catch (_: Exception) {}
        captureThread?.join()
        captureThread = null
        suppressor?.release()
        suppressor = null
        echoCanceler?.release()
        echoCanceler = null
        recorder?.release()
        recorder = null
        recognizer?.close()
        recognizer = null
    }

    /**
     * An asset path that lists no children is copied as a single file, so an empty asset directory
     * would be opened as a file.
     */
    private fun copyAssetTree(asset: String, target: File) {
        val children = context.assets.list(asset).orEmpty()
        if (children.isEmpty()) {
            target.parentFile?.mkdirs()
            context.assets.open(asset).use { input -> FileOutputStream(target).use { output -> input.copyTo(output) } }
            return
        }
        target.mkdirs()
        for (child in children) copyAssetTree("$asset/$child", File(target, child))
    }

    /**
     * The release task is queued before shutdown, so it and any earlier tasks still run, while
     * later start or stop calls are rejected by the executor.
     */
    fun close() {
        generation.incrementAndGet()
        worker.execute { releaseMicrophone(); model?.close(); model = null }
        worker.shutdown()
    }
}
