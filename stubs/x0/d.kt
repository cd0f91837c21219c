// Stand-in for a Flutter plugin that MainActivity registers, which no registry here serves.
package x0

import io.flutter.embedding.engine.plugins.FlutterPlugin

class d : FlutterPlugin
