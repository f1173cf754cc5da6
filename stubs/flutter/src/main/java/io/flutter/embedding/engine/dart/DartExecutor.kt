// Stand-in for the Flutter engine's embedding API (io.flutter.embedding.engine.dart.DartExecutor):
// runs no Dart code, only gives the engine's BinaryMessenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
