// Stand-in for a Flutter plugin that MainActivity registers, which no registry here serves.
package com.github.dart_lang.jni_flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JniFlutterPlugin : FlutterPlugin
