// Stand-in for a Flutter plugin that MainActivity registers, which no registry here serves.
package b1

import io.flutter.embedding.engine.plugins.FlutterPlugin

class J : FlutterPlugin
