// Stand-in for a Flutter plugin that MainActivity registers, which no registry here serves.
package F0

import io.flutter.embedding.engine.plugins.FlutterPlugin

class a_2 : FlutterPlugin
