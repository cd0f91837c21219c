// Stand-in for the Flutter embedding's FlutterEngine, which no registry here serves: it holds the
// registered plugins and the Dart side's messenger; no Dart code runs.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    val plugins = PluginRegistry()
    val dartExecutor = DartExecutor()
}
