// Stand-in for a Flutter plugin that MainActivity registers, which no registry here serves.
package com.github.dart_lang.jni

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JniPlugin : FlutterPlugin
