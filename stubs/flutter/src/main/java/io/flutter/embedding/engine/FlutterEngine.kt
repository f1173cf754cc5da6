// Stand-in for the Flutter engine's embedding API (io.flutter.embedding.engine.FlutterEngine):
// holds the DartExecutor whose messenger connects the native channels with the Dart side.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
