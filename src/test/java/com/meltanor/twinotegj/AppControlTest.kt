/*
 * Checks MainActivity's app_control channel. Each test sends a call with the shared send helper
 * and then drives Android's side by hand, by idling the main looper, faking download broadcasts or
 * storing consent in Flutter's preferences. It then checks the started intents, toasts and
 * replies. Every test gets a fresh activity launched without stored consent.
 */
package com.meltanor.twinotegj

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import com.umeng.commonsdk.UMConfigure
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppControlTest {
    private val activity = launchMainActivity().get()

    @Test
    fun restartStartsMainActivityAnewAfterHalfASecond() {
        assertEquals(true, activity.send(APP, "restart").value)
        // Nothing has started 400 ms in, but MainActivity has started by 500 ms, so the restart
        // waits more than 400 and at most 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNull(shadowOf(activity).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openExternalUrlOpensTheLink() {
        // The padded link is expected to be trimmed before parsing, while a blank one answers
        // false.
        assertEquals(true, activity.send(APP, "openExternalUrl", mapOf("url" to " https://twinote.test/help ")).value)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://twinote.test/help"), view.data)
        assertEquals(false, activity.send(APP, "openExternalUrl", mapOf("url" to " ")).value)
    }

    @Test
    fun getAppBuildNumberAnswersTheBuildNumber() {
        assertEquals("652", activity.send(APP, "getAppBuildNumber").value)
    }

    @Test
    fun downloadUpdatePackageEnqueuesAndOpensTheInstallerWhenDone() {
        // Only the https link is enqueued, and both the ftp link and the empty link answer false.
        assertEquals(false, activity.send(APP, "downloadUpdatePackage", mapOf("url" to "ftp://twinote.test/a.apk")).value)
        assertEquals(false, activity.send(APP, "downloadUpdatePackage", mapOf("url" to "")).value)
        val url = "https://twinote.test/update.apk"
        assertEquals(true, activity.send(APP, "downloadUpdatePackage", mapOf("url" to url)).value)
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(shadowOf(manager).getRequest(activity.downloadId))
        assertEquals(Uri.parse(url), request.uri)
        // The destination must lie in the app's external Downloads folder; the test later writes
        // the same file before expecting the installer.
        val apk = File(request.destination.path!!)
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apk.parentFile)

        // Sets the fake download's status, broadcasts its completion with the activity's download
        // id, and idles the looper so the receiver runs. nextStartedActivity removes the intent it
        // returns, so each call sees only what its own completion started.
        fun complete(status: Int): Intent? {
            request.status = status
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, activity.downloadId))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(activity).nextStartedActivity
        }
        // The steps run in this order. A failed download starts nothing. A successful one starts
        // nothing while the file is missing. Once the file is written, the unknown-sources
        // settings screen opens until install requests are allowed.
        assertNull(complete(DownloadManager.STATUS_FAILED))
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        assertNull(complete(DownloadManager.STATUS_SUCCESSFUL))
        assertEquals("更新包不存在，请重新下载", ShadowToast.getTextOfLatestToast())

        apk.writeText("package")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, complete(DownloadManager.STATUS_SUCCESSFUL)!!.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val installer = complete(DownloadManager.STATUS_SUCCESSFUL)!!
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer reads the APK through the FileProvider authority, under its downloads path
        // and by file name.
        assertEquals(Uri.parse("content://com.meltanor.twinotegj.update.fileprovider/downloads/${apk.name}"), installer.data)
    }

    @Test
    fun prepareUmengAnalyticsInitializationNeedsConsent() {
        // The activity was launched with consent stored as false, so the call is refused and
        // analytics stay off.
        assertEquals("privacy_not_agreed", activity.send(APP, "prepareUmengAnalyticsInitialization").errorCode)
        assertFalse(UMConfigure.getInitStatus())

        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit().putBoolean("flutter.privacy_consent_agreed", true).commit()
        // Asked twice, each call succeeds with a null value, so a repeated call after
        // initialization is not an error.
        repeat(2) {
            val reply = activity.send(APP, "prepareUmengAnalyticsInitialization")
            assertTrue(reply.replied && reply.errorCode == null && reply.value == null)
        }
        val plugins = activity.flutterEngine!!.plugins
        // Consent stored after launch is expected to register the consent-only plugins during this
        // call.
        assertTrue(activity.pluginsRegistered && plugins.has(E0.a_2::class.java) && plugins.has(UmengCommonSdkPlugin::class.java))
        assertTrue(UMConfigure.getInitStatus())
    }
}
