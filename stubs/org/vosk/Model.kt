// Stand-in for Vosk's Model (the served Vosk jar carries x86-64 native code only and no Vosk model
// can be had here): the model folder holds words.txt, each line a tone frequency in Hz and the word
// that a tone of that pitch stands for.
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) {
  internal val words: List<Pair<Double, String>>

  init {
    val file = File(path, "words.txt")
    if (!file.isFile) throw IOException("No model in $path")
    words = file.readLines().filter { it.isNotBlank() }.map { line -> line.trim().split(' ', limit = 2).let { it[0].toDouble() to it[1].trim() } }
  }

  /**
   * Does nothing here; Vosk's frees the native model.
   */
  fun close() {}
}
