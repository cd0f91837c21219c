// Stand-in for the Flutter embedding's FlutterPlugin, which no registry here serves.
package io.flutter.embedding.engine.plugins

interface FlutterPlugin
