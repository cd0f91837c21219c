// Stand-in for the Flutter embedding's DartExecutor, which no registry here serves: it only hands
// out the messenger between the Android and Flutter sides.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
