/*
 * Checks what MainActivity sets up at launch: its title, its task label, and which plugin classes
 * the engine holds with and without stored privacy consent.
 */
package com.meltanor.twinotegj

import android.app.ActivityManager
import com.github.dart_lang.jni.JniPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsWithAppNameAndRegistersConsentPluginsOnlyAfterConsent() {
        val controller = launchMainActivity(consent = false)
        val activity = controller.get()
        assertEquals("Twinote", activity.title)
        // The task label is read from Activity's private mTaskDescription field by reflection.
        val description: ActivityManager.TaskDescription = ReflectionHelpers.getField(activity, "mTaskDescription")
        assertEquals("Twinote", description.label)
        val plugins = activity.flutterEngine!!.plugins
        assertTrue(plugins.has(JniPlugin::class.java) && plugins.has(H0.r::class.java) && plugins.has(c1.c0::class.java))
        assertFalse(plugins.has(E0.a_2::class.java) || plugins.has(UmengCommonSdkPlugin::class.java))

        activity.title = "other"
        // A title changed at runtime is expected to read Twinote again after pausing and resuming.
        controller.pause().resume()
        assertEquals("Twinote", activity.title)

        // When launched with consent, the consent-only plugins are registered from the start.
        val agreed = launchMainActivity(consent = true).get().flutterEngine!!.plugins
        assertTrue(agreed.has(x0.d::class.java) && agreed.has(F0.a_2::class.java) && agreed.has(UmengCommonSdkPlugin::class.java))
    }
}
