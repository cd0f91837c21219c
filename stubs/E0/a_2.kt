// Stand-in for a Flutter plugin that MainActivity registers, which no registry here serves.
package E0

import io.flutter.embedding.engine.plugins.FlutterPlugin

class a_2 : FlutterPlugin
