/*
 * Runs MainActivity under Robolectric and acts as the Flutter side, sending one method call after
 * another through the engine's messenger and printing each reply, error or not-implemented answer.
 * main runs the test class through JUnit and turns its result into the process exit code.
 */
package com.meltanor.twinotegj.example

import com.meltanor.twinotegj.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The README's start: Android (Robolectric) launches MainActivity, and this plays the Flutter side,
// sending calls on MainActivity's channels and printing each reply.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity started, title: ${activity.title}")
        // flutterEngine is set in onCreate, which setup() has already run, so the !! holds here.
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

        // Each outcome is printed rather than checked, and a call whose handler never answers
        // prints nothing.
        fun call(channel: String, method: String, arguments: Any? = null) {
            messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$channel $method -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$channel $method -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("$channel $method -> not implemented")
            })
        }

        call("fanhua/app_control", "getAppBuildNumber")
        call("meltanor_twinotegj/photo_picker", "hasPermission")
        call("meltanor_twinotegj/photo_picker", "isPhotoAddAccessAuthorized")
        val note = mapOf("name" to "shopping list.txt", "content" to "milk\nbread\n")
        call("meltanor_twinotegj/note_export", "exportTextFiles", mapOf("files" to listOf(note)))
        // An empty files list, which ExportChannelTest expects to be answered with the
        // invalid_export_payload error.
        call("meltanor_twinotegj/note_export", "exportTextFiles", mapOf("files" to emptyList<Any>()))
        // AppControlTest expects only https links to be enqueued and answers false for an ftp link
        // like this one.
        call("fanhua/app_control", "downloadUpdatePackage", mapOf("url" to "ftp://twinote.test/update.apk"))
        call("fanhua/app_control", "prepareUmengAnalyticsInitialization")
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    // Exits with 1 when any test failed and 0 otherwise.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
