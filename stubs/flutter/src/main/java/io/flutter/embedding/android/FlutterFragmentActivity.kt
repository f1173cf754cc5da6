// Stand-in for the Flutter engine's embedding API (io.flutter.embedding.android.FlutterFragmentActivity):
// no Flutter view or Dart code runs; the activity makes a FlutterEngine whose messenger a caller
// playing the Dart side uses to hand channel calls to the native handlers.
package io.flutter.embedding.android

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : FragmentActivity() {

    /** The engine made in onCreate; null before. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
