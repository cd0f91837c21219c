/*
 * Checks MainActivity's photo_picker channel: permission queries and requests, picking images into
 * the cache, and saving bytes to the gallery. Replies that wait on Android stay open until the
 * test plays the permission dialog or the picker result. A second request made in the meantime
 * gets a busy error.
 */
package com.meltanor.twinotegj

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoChannelTest {
    private val readImages = Manifest.permission.READ_MEDIA_IMAGES
    private val activity = launchMainActivity().get()

    // Plays Android's permission dialog: the user grants or refuses what was last asked for
    private fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // The permission is granted before the callback, so any permission check the activity
        // makes while handling the result already sees it granted.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        // There is one result per requested permission, and they are either all granted or all
        // denied.
        val results = IntArray(request.requestedPermissions.size) {
            if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    @Test
    fun requestPermissionAsksAndAnswersWhenAndroidReplies() {
        assertEquals(false, activity.send(PHOTO, "hasPermission").value)
        // This reply stays open until the dialog is answered.
        val pending = activity.send(PHOTO, "requestPermission")
        assertFalse(pending.replied)
        assertEquals(readImages, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals("permission_busy", activity.send(PHOTO, "requestPermission").errorCode)
        answerPermission(granted = true)
        assertEquals(true, pending.value)
        // Once the permission is granted, a later request is answered true at once, with no dialog
        // to play.
        assertEquals(true, activity.send(PHOTO, "requestPermission").value)
    }

    @Test
    fun requestFullPhotoAccessIsAnsweredWhenRefused() {
        assertEquals(false, activity.send(PHOTO, "isFullPhotoAccessAuthorized").value)
        val pending = activity.send(PHOTO, "requestFullPhotoAccess")
        // The busy error code here differs from the permission_busy code that requestPermission
        // gives.
        assertEquals("photo_picker_busy", activity.send(PHOTO, "requestFullPhotoAccess").errorCode)
        answerPermission(granted = false)
        assertEquals(false, pending.value)
        assertEquals(false, activity.send(PHOTO, "isFullPhotoAccessAuthorized").value)
    }

    @Test
    fun addAccessNeedsNoAskingOnThisAndroid() {
        assertEquals(true, activity.send(PHOTO, "hasWritePermission").value)
        assertEquals(true, activity.send(PHOTO, "isPhotoAddAccessAuthorized").value)
        assertEquals(true, activity.send(PHOTO, "requestWritePermission").value)
        assertEquals(true, activity.send(PHOTO, "requestPhotoAddAccess").value)
    }

    @Test
    fun pickImagesAsksForPermissionThenCopiesUpToMaxIntoTheCache() {
        // A real 3 by 2 PNG, so the copy's width and height can be checked after decoding.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val first = Uri.parse("content://com.android.providers.media.documents/document/image%3A1")
        val second = Uri.parse("content://com.android.providers.media.documents/document/image%3A2")
        shadowOf(activity.contentResolver).registerInputStream(first, ByteArrayInputStream(png))
        shadowOf(activity.contentResolver).registerInputStream(second, ByteArrayInputStream(png))

        // max is 1 while two images come back, so only the first is expected to be kept.
        val reply = activity.send(PHOTO, "pickImages", mapOf("max" to 1))
        answerPermission(granted = true)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // While the picker is open, another pick call is refused.
        assertEquals("picker_busy", activity.send(PHOTO, "pickImages").errorCode)
        val picked = Intent().apply {
            clipData = ClipData.newRawUri("images", first).apply { addItem(ClipData.Item(second)) }
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked)

        val answer = reply.value as Map<*, *>
        assertEquals(true, answer["authorized"])
        val image = (answer["images"] as List<*>).single() as Map<*, *>
        val copy = File(image["path"] as String)
        assertEquals(File(activity.cacheDir, "twinote_images"), copy.parentFile)
        assertEquals(copy.name, image["name"])
        // The size is the copied byte count as a Long, and the copy's bytes match the source
        // unchanged.
        assertEquals(png.size.toLong(), image["size"])
        assertEquals(3, image["width"])
        assertEquals(2, image["height"])
        assertEquals("image/jpeg", image["mimeType"])
        assertTrue(copy.readBytes().contentEquals(png))

        // The permission was granted above, so this pick goes straight to the picker, and
        // cancelling it answers an empty images list rather than an error.
        val cancelled = activity.send(PHOTO, "pickImages", mapOf("max" to 2))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(emptyList<Any>(), (cancelled.value as Map<*, *>)["images"])
        // A max of 0 is rejected as an argument error.
        assertEquals("invalid_argument", activity.send(PHOTO, "pickImages", mapOf("max" to 0)).errorCode)
    }

    @Test
    fun pickImagesAnswersTheRefusedPermission() {
        val reply = activity.send(PHOTO, "pickImages", mapOf("max" to 2))
        // Refusing the permission ends the pick with an error reply rather than a value.
        answerPermission(granted = false)
        assertEquals("photo_permission_denied", reply.errorCode)
    }

    @Test
    fun saveImageToGalleryWritesTheBytesThroughMediaStore() {
        val bytes = byteArrayOf(1, 2, 3)
        val reply = activity.send(PHOTO, "saveImageToGallery",
            mapOf("bytes" to bytes, "fileName" to "my note", "mimeType" to "image/png"))
        assertEquals(true, reply.value)
        // Reads the first row of the images table and follows its DATA path to the written file.
        activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            val stored = File(it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)))
            // The space in the given name is expected to turn into an underscore under the Twinote
            // pictures folder.
            assertTrue(stored.path.contains("/Pictures/Twinote/my_note.jpg"))
            assertTrue(stored.readBytes().contentEquals(bytes))
        }

        // Sent on the export channel with an argument that is not a map, which is expected to be
        // rejected as a bad payload.
        assertEquals("invalid_image_payload", activity.send(EXPORT, "saveImageToGallery", "not a map").errorCode)
    }
}
