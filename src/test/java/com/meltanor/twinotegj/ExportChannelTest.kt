/*
 * Checks MainActivity's note_export channel. Notes sent as name and content maps are written as
 * files and shared through one chooser, and the tests read those files and the shared URIs back.
 * sharedUris takes the next started activity, so each export's share is checked once.
 */
package com.meltanor.twinotegj

import android.content.Intent
import android.net.Uri
import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExportChannelTest {
    private val activity = launchMainActivity().get()
    private val files = mapOf("files" to listOf(
        mapOf("name" to "first.txt", "content" to "one"),
        mapOf("name" to "second note.txt", "content" to "two"),
    ))

    /**
     * Unwraps the chooser to its SEND_MULTIPLE intent and returns the URIs from EXTRA_STREAM in
     * order.
     */
    private fun sharedUris(): List<Uri> {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        @Suppress("DEPRECATION")
        return send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
    }

    @Test
    fun exportTextFilesWritesEachFileAndSharesThemInOneChooser() {
        assertEquals(true, activity.send(EXPORT, "exportTextFiles", files).replied)
        val dir = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "twinote_exports")
        assertEquals("one", File(dir, "first.txt").readText())
        // The space in "second note.txt" is expected to become an underscore in the written file
        // name.
        assertEquals("two", File(dir, "second_note.txt").readText())
        val provider = "content://com.meltanor.twinotegj.update.fileprovider/"
        assertEquals(listOf("first.txt", "second_note.txt"), sharedUris().map {
            assertEquals(true, it.toString().startsWith(provider))
            it.lastPathSegment
        })
        // exportTextFiles answers an empty list with an error, while exportFiles below answers
        // false for an empty list or for no arguments at all.
        assertEquals("invalid_export_payload",
            activity.send(EXPORT, "exportTextFiles", mapOf("files" to emptyList<Any>())).errorCode)
    }

    @Test
    fun exportFilesAnswersTrueOrFalse() {
        assertEquals(true, activity.send(EXPORT, "exportFiles", files).value)
        assertEquals(2, sharedUris().size)
        assertEquals(false, activity.send(EXPORT, "exportFiles", mapOf("files" to emptyList<Any>())).value)
        assertEquals(false, activity.send(EXPORT, "exportFiles", null).value)
    }

    @Test
    fun notesWhoseNamesCollapseToOneFileNameAreAllExported() {
        // Two notes share a name, yet three distinct URIs must come back with their contents in
        // input order, so no export may overwrite another.
        val notes = listOf("笔记.txt", "日记.txt", "日记.txt").mapIndexed { index, name ->
            mapOf("name" to name, "content" to "note $index")
        }
        assertEquals(true, activity.send(EXPORT, "exportTextFiles", mapOf("files" to notes)).replied)
        val uris = sharedUris()
        assertEquals(3, uris.toSet().size)
        assertEquals(listOf("note 0", "note 1", "note 2"), uris.map {
            activity.contentResolver.openInputStream(it)!!.use { input -> input.reader().readText() }
        })
    }
}
