// Stand-in for the Flutter embedding's PluginRegistry, which no registry here serves: keeps one
// plugin of each class, as the engine does.
package io.flutter.embedding.engine.plugins

class PluginRegistry {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        plugins.putIfAbsent(plugin.javaClass, plugin)
    }

    fun has(pluginClass: Class<out FlutterPlugin>): Boolean = plugins.containsKey(pluginClass)
}
