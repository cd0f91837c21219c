/*
 * Answers app-level method-channel calls from Flutter by switching on the method name: it opens a
 * URL in another app, reports a fixed build string, starts an update download through the
 * activity, and allows analytics setup only after stored privacy consent. Each branch answers the
 * result once, and unknown names get notImplemented.
 */
package app.channel

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.meltanor.twinotegj.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class AppMethodHandler(
    private val activity: MainActivity,
    private val engine: FlutterEngine,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "openExternalUrl" -> {
                // A missing url argument and a blank one both become an empty string, so both are
                // answered with false rather than an error.
                val target = call.argument<String>("url")?.trim().orEmpty()
                
                if (target.isEmpty()) {
                    result.success(false)
                    return
                }

                // Any failure to start the view intent is answered with false instead of an error.
                // One example is when no app can handle the URI.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                    result.success(true)
                } catch (_: Exception) {
                    result.success(false)
                }
            }

            "getAppBuildNumber" -> {
                result.success("652")
            }

            "downloadUpdatePackage" -> {
                val target = call.argument<String>("url").orEmpty().trim()
                if (target.isEmpty()) {
                    result.success(false)
                    return
                }
                try {
                    // The activity's return value is passed through unchanged. Only a thrown
                    // exception becomes a download_update_failed error carrying its message.
                    result.success(activity.startApkDownload(target))
                } catch (error: Exception) {
                    result.error(
                        "download_update_failed",
                        error.message,
                        null,
                    )
                }
            }

            "prepareUmengAnalyticsInitialization" -> {
                // The flag is read from the preferences file that Flutter's shared preferences
                // writes, where keys carry the flutter. prefix. A missing key counts as not
                // agreed.
                val isPrivacyAgreed = activity
                    .getSharedPreferences(
                        "FlutterSharedPreferences",
                        Context.MODE_PRIVATE,
                    )
                    .getBoolean(
                        "flutter.privacy_consent_agreed",
                        false,
                    )
                if (!isPrivacyAgreed) {
                    result.error(
                        "privacy_not_agreed",
                        "Privacy consent is required before initializing Umeng.",
                        null,
                    )
                    return
                }

                // Plugins are registered before analytics is initialized, and both happen only
                // after consent has been confirmed above.
                activity.registerPrivacyConsentPluginsIfNeeded(engine)
                UmengAnalytics.initialize(activity)

                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}
