// Stand-in for Vosk's Recognizer: each loud stretch of audio is a word, named by the model's word
// whose frequency lies nearest to the stretch's pitch (from its zero crossings), with a confidence
// from that distance. About 0.4 s of quiet after speech ends the utterance: acceptWaveForm answers
// true and result holds the final text. Results are Vosk-style JSON.
package org.vosk

import kotlin.math.abs
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class Recognizer(model: Model?, private val sampleRate: Float) {
  private val vocabulary = requireNotNull(model).words
  private val words = mutableListOf<Pair<String, Double>>()
  private var withWords = false
  private var previous: Short = 0
  private var crossings = 0
  private var loudSamples = 0
  private var quietSamples = 0

  var result: String = JSONObject().put("text", "").toString()
    private set

  val partialResult: String
    get() = JSONObject().put("partial", (words.map { it.first } + listOfNotNull(stretchWord()?.first)).joinToString(" ")).toString()

  fun setWords(words: Boolean) {
    withWords = words
  }

  fun acceptWaveForm(data: ShortArray, length: Int): Boolean {
    // The audio is judged in 10 ms frames.
    val frame = (sampleRate / 100).toInt()
    var accepted = false
    for (start in 0 until length step frame) {
      val end = minOf(start + frame, length)
      var sum = 0.0
      var frameCrossings = 0
      for (index in start until end) {
        sum += data[index] * data[index]
        if ((data[index] >= 0) != (previous >= 0)) frameCrossings++
        previous = data[index]
      }
      if (sqrt(sum / (end - start)) > 1_000) {
        crossings += frameCrossings
        loudSamples += end - start
        quietSamples = 0
        continue
      }
      stretchWord()?.let { words += it }
      crossings = 0
      loudSamples = 0
      quietSamples += end - start
      if (words.isNotEmpty() && quietSamples >= sampleRate * 0.4f) {
        result = JSONObject().put("text", words.joinToString(" ") { it.first }).apply {
          // Vosk's word entries also carry start and end times; these carry only word and conf.
          if (withWords) put("result", JSONArray(words.map { JSONObject().put("word", it.first).put("conf", it.second) }))
        }.toString()
        words.clear()
        accepted = true
      }
    }
    return accepted
  }

  // The word of the current loud stretch, once it has lasted 50 ms.
  private fun stretchWord(): Pair<String, Double>? {
    if (loudSamples < sampleRate * 0.05f) return null
    val pitch = crossings / 2.0 * sampleRate / loudSamples
    val (frequency, word) = vocabulary.minBy { abs(it.first - pitch) }
    return word to (1 - abs(frequency - pitch) / frequency).coerceIn(0.0, 1.0)
  }

  /**
   * Does nothing here; Vosk's frees the native recognizer.
   */
  fun close() {}
}
