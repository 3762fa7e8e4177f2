// Stand-in for Flutter's DartExecutor: it holds the messenger that the channels register on.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no arguments, unlike Flutter's, which needs a FlutterJNI and an AssetManager.
 */
class DartExecutor {
  val binaryMessenger = BinaryMessenger()
}
