// Stand-in for a Flutter plugin that MainActivity registers, which no registry here serves.
package H0

import io.flutter.embedding.engine.plugins.FlutterPlugin

class r : FlutterPlugin
