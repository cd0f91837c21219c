package com.meltanor.twinotegj

import android.content.Context
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

const val PHOTO = "meltanor_twinotegj/photo_picker"
const val EXPORT = "meltanor_twinotegj/note_export"
const val APP = "fanhua/app_control"

// What the Flutter side gets back from one method call
class Reply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var replied = false

    override fun success(result: Any?) {
        value = result
        replied = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        replied = true
    }

    override fun notImplemented() {
        errorCode = "notImplemented"
        replied = true
    }
}

// Starts MainActivity as Android does, with the user's privacy consent stored as Flutter stores it
fun launchMainActivity(consent: Boolean = false): ActivityController<MainActivity> {
    // FileProvider keeps its roots for the process; each test has new app folders
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    RuntimeEnvironment.getApplication()
        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .edit().putBoolean("flutter.privacy_consent_agreed", consent).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

// Plays the Flutter side: sends one call on a channel of MainActivity
fun MainActivity.send(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), reply)
    return reply
}
