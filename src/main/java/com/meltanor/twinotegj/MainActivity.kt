/*
 * Hosts the Flutter UI and connects it to Android features through three method channels: image
 * picking and storage permissions, note export and saving images to the gallery, and app restart.
 * Plugins are added in configureFlutterEngine. One group is added every time, and a second group
 * only once a privacy-consent flag in Flutter's shared preferences is true. A picker call and a
 * permission call each park their MethodChannel.Result in a field until the matching Android
 * callback answers it, so only one of each kind can be outstanding. Both permission flows share
 * one request code, and onRequestPermissionsResult answers a pending permission call before a
 * pending picker call. Methods a channel does not handle go to StorageMethodHandler or
 * AppMethodHandler. APK updates are downloaded through DownloadManager with a receiver that
 * onDestroy unregisters, and the window title is reapplied several times after startup.
 */
package com.meltanor.twinotegj

import H0.r
import b1.J
import c1.c0
import x0.d
import app.channel.AppMethodHandler
import app.channel.StorageMethodHandler
import app.channel.UpdateDownloadReceiver
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.ArrayList

class MainActivity : FlutterActivity() {

    companion object {
        const val ZERO_VALUE = 0;

        /**
         * Adds one plugin and ignores any exception, so a single failing registration does not
         * stop configureFlutterEngine from adding the rest.
         */
        @JvmStatic
        fun addPlugin(
            flutterEngine: FlutterEngine,
            plugin: FlutterPlugin
        ) {
            try {
                flutterEngine.plugins.add(plugin)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Guard that makes registerPrivacyConsentPluginsIfNeeded a no-op after its first full run on
     * this activity instance.
     */
    var pluginsRegistered = false
    val photoPickerChannel:String = "meltanor_twinotegj/photo_picker";

    val noteExportChannel:String = "meltanor_twinotegj/note_export";
    /**
     * Holds the ID returned by DownloadManager.enqueue, or -1 before any download has started.
     */
    var downloadId:Long = -1;
    /**
     * Used both for image-read and write permission requests, so the callback tells them apart by
     * which pending result is set, not by code.
     */
    val photoPermissionRequestCode:Int = 4301;
    val photoPickerRequestCode:Int = 4302;
    /**
     * The pickImages call awaiting an answer; non-null means a picker or its permission prompt is
     * in flight, and every completion path clears it.
     */
    var pendingPickerResult: MethodChannel.Result? = null;
    /**
     * Cap on how many picked images are returned; reset to 4 whenever the picker request finishes
     * or fails.
     */
    var pickerMaxCount:Int = 4;
    var pendingPermissionResult: MethodChannel.Result? = null;
    /**
     * Either "full" (image read) or "write"; decides which check onRequestPermissionsResult
     * reports as the grant result.
     */
    var pendingPermissionType:String? = null;

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // These five plugins are added on every engine configuration, whatever the consent state.
        addPlugin(flutterEngine, JniPlugin())
        addPlugin(flutterEngine, JniFlutterPlugin())
        addPlugin(flutterEngine, J())
        addPlugin(flutterEngine, r())
        addPlugin(flutterEngine, c0())

        // Reads the store used by Flutter's shared_preferences plugin, which keeps keys with the
        // "flutter." prefix.
        val preferences = getSharedPreferences(
            "FlutterSharedPreferences",
            MODE_PRIVATE
        )

        val hasAgreed = preferences.getBoolean(
            "flutter.privacy_consent_agreed",
            false
        )

        // Without stored consent the consent-gated plugins are not added here; a missing key
        // counts as false.
        if (hasAgreed) {
            registerPrivacyConsentPluginsIfNeeded(flutterEngine)
        }
        scheduleTitleUpdates()

        val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger;

        MethodChannel(binaryMessenger, this.photoPickerChannel).setMethodCallHandler {
            call, result ->
                when(call.method) {
                    "hasPermission" -> result.success(this.hasImagePermission());
                    "pickImages" -> {
                        // A missing "max" argument falls back to 4, the same value the fields are
                        // reset to.
                        val max:Int = call.argument<Int>("max") ?: 4;
                        when {
                            max < 1 -> result.error("invalid_argument", "`max` must be greater than zero", null);
                            // Rejects a second pickImages while one is pending, so the earlier
                            // Result is never overwritten and left unanswered.
                            this.pendingPickerResult != null -> result.error("picker_busy", "Another photo picker request is already running", null);
                            // With permission already held the picker opens at once; otherwise the
                            // Result is stored and onRequestPermissionsResult launches or fails
                            // the picker later.
                            this.hasImagePermission() -> {
                                this.pendingPickerResult = result;
                                this.pickerMaxCount = max;
                                this.launchPhotoPicker();
                            }
                            else -> {
                                this.pendingPickerResult = result;
                                this.pickerMaxCount = max;
                                // Android 13 (API 33) and later use the media-specific permission;
                                // older versions use READ_EXTERNAL_STORAGE.
                                val permission:String = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                                    android.Manifest.permission.READ_MEDIA_IMAGES;
                                } else {
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE;
                                };
                                this.requestPermissions(arrayOf(permission), this.photoPermissionRequestCode);
                            }
                        }
                    }
                    "requestPermission" -> {
                        when {
                            // The busy check comes before the grant check here, so a concurrent
                            // call gets an error even when permission is already held.
                            this.pendingPermissionResult != null -> result.error("permission_busy", "Another permission request is already running", null);
                            this.hasImagePermission() -> result.success(true);
                            else -> {
                                this.pendingPermissionResult = result;
                                this.pendingPermissionType = "full";
                                val permission:String = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                                    android.Manifest.permission.READ_MEDIA_IMAGES;
                                } else {
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE;
                                };
                                this.requestPermissions(arrayOf(permission), this.photoPermissionRequestCode);
                            }
                        }
                    }

                    "hasWritePermission" -> result.success(this.hasWritePermission());

                    "requestWritePermission" -> {
                        when {
                            // The order is reversed here: when write access is held, true is
                            // returned even while another request is pending. On API 29+
                            // hasWritePermission is always true, so no prompt is shown.
                            this.hasWritePermission() -> result.success(true);
                            this.pendingPermissionResult != null -> result.error("permission_busy", "Another permission request is already running", null);
                            else -> {
                                this.pendingPermissionResult = result;
                                this.pendingPermissionType = "write";
                                this.requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), this.photoPermissionRequestCode);
                            }
                        }
                    }
                    else -> StorageMethodHandler(this, 0).onMethodCall(call, result);
                }
        }

        MethodChannel(binaryMessenger, this.noteExportChannel).setMethodCallHandler {
            call, result ->
                when(call.method){
                    "exportTextFiles" -> {
                        when {
                            // A false return from exportNotes means the payload had no usable
                            // files.
                            this.exportNotes(call.arguments()) -> result.success(null);
                            else -> result.error("invalid_export_payload", "Export file payload is invalid", null);
                        }
                    }
                    "saveImageToGallery" -> {
                        // saveImageToGallery returns false for a bad payload but rethrows I/O
                        // errors, so each failure maps to its own error code.
                        try {
                            when {
                                this.saveImageToGallery(call.arguments()) -> result.success(null);
                                else -> result.error("invalid_image_payload", "Image payload is invalid.", null);
                            }
                        } catch (error: Exception) {
                            result.error("save_image_failed", error.message ?: "Failed to save image.", null);
                        }
                    }

                    else -> StorageMethodHandler(this, 1).onMethodCall(call, result);
                }
        }

        // Restart plus app-level methods; any other method goes to AppMethodHandler, which also
        // receives the engine.
        MethodChannel(binaryMessenger, "fanhua/app_control").setMethodCallHandler {
            call, result ->
                when(call.method){
                    "restart" -> {
                        // The restart runs 500 ms later on the main thread, so result.success
                        // below reaches Dart before this activity finishes and a new one starts.
                        Handler(Looper.getMainLooper()).postDelayed({
                            val restartIntent = Intent(this, MainActivity::class.java);
                            restartIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK;
                            this.startActivity(restartIntent);
                            this.finish();
                        }, 500);
                        result.success(true);
                    }
                    else -> AppMethodHandler(this, flutterEngine).onMethodCall(call, result)
                }
        }
    }

    /**
     * The flag is set only after all four additions run, so later calls add nothing; addPlugin
     * swallows failures, so the flag does not show that each plugin registered.
     */
    fun registerPrivacyConsentPluginsIfNeeded(
        flutterEngine: FlutterEngine
    ) {
        if (pluginsRegistered) {
            return
        }

        addPlugin(flutterEngine, d())
        addPlugin(flutterEngine, E0.a_2())
        addPlugin(flutterEngine, F0.a_2())

        addPlugin(
            flutterEngine,
            UmengCommonSdkPlugin()
        )

        pluginsRegistered = true
    }

    /**
     * Destination file of the latest download, set before enqueueing.
     */
    var pendingApkFile: File? = null

    internal var downloadReceiver: UpdateDownloadReceiver? = null

    /**
     * Returns false for a non-HTTP(S) URL or when the app-specific external directory is
     * unavailable; otherwise queues the download and returns true.
     */
    fun startApkDownload(url: String): Boolean {
        val uri = Uri.parse(url)

        val isHttp = when (uri.scheme?.lowercase()) {
            "http", "https" -> true
            else -> false
        }

        if (!isHttp) {
            return false
        }

        // getExternalFilesDir returns null when shared storage is not available, which ends the
        // download attempt.
        val directory = getExternalFilesDir(
            Environment.DIRECTORY_DOWNLOADS
        ) ?: return false

        if (!directory.exists()) {
            directory.mkdirs()
        }

        // The millisecond timestamp gives each download its own file instead of reusing an older
        // one.
        val apkFile = File(
            directory,
            "fanhua_update_${System.currentTimeMillis()}.apk"
        )

        pendingApkFile = apkFile

        val request = DownloadManager.Request(uri)
            .setTitle("正在下载更新包")
            .setDescription("下载完成后将打开安装界面")
            .setMimeType(
                "application/vnd.android.package-archive"
            )
            .setNotificationVisibility(
                DownloadManager
                    .Request
                    .VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            .setDestinationUri(Uri.fromFile(apkFile))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val downloadManager =
            getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // Each call overwrites downloadId, so only the latest enqueued download is recorded.
        downloadId = downloadManager.enqueue(request)

        // The receiver is created and registered once per activity instance and reused by later
        // downloads; onDestroy unregisters it and clears the field.
        if (downloadReceiver == null) {
            downloadReceiver = UpdateDownloadReceiver(this)

            val filter = IntentFilter(
                DownloadManager
                    .ACTION_DOWNLOAD_COMPLETE
            )

            // On API 33+ the receiver goes through ContextCompat with an explicit export flag;
            // older versions use the plain overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.registerReceiver(
                    this,
                    downloadReceiver,
                    filter,
                    ContextCompat.RECEIVER_EXPORTED
                )
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(downloadReceiver, filter)
            }
        }

        Toast.makeText(
            this,
            "更新包已开始下载",
            Toast.LENGTH_SHORT
        ).show()

        return true
    }

    /**
     * Expects {"files": [{"name", "content"}, …]}. Entries that are not maps are skipped, and
     * false means the payload was malformed or no file was written.
     */
    @Suppress("UNCHECKED_CAST")
    fun exportNotes(arguments: Any?): Boolean {
        val payload = arguments as? Map<String, Any?> ?: return false;
        val files = payload["files"] as? List<*> ?: return false;
        if(files.isEmpty()){
            return false;
        }


        // Falls back to internal storage when the external app directory is unavailable.
        val exportRoot = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: this.filesDir;
        val exportDir = File(exportRoot, "twinote_exports");
        exportDir.mkdirs();

        val uris = ArrayList<Uri>();
        val usedNames = HashSet<String>();
        for(index in files.indices){
            val file = files[index] as? Map<String, Any?> ?: continue;
            val rawName = (file["name"] as? String)?.trim();
            // A blank or missing name gets a timestamped default; then every character outside
            // A–Z, a–z, 0–9, '.', '_' and '-' becomes '_', so "My note.txt" becomes "My_note.txt".
            var fileName = if(rawName.isNullOrEmpty()){
                "twinote_notes_${System.currentTimeMillis()}.txt";
            } else {
                rawName;
            }.replace(Regex("[^A-Za-z0-9._-]"), "_");
            // Prefixes the entry index until the name is unused in this export: a second "a.txt"
            // at index 1 becomes "1_a.txt", and if that is also taken, "1_1_a.txt".
            while(!usedNames.add(fileName)){
                fileName = "${index}_$fileName";
            }
            // Missing content writes an empty file; a same-named file left from an earlier export
            // is overwritten.
            val content = file["content"] as? String ?: "";
            val exportFile = File(exportDir, fileName);
            exportFile.writeText(content, Charsets.UTF_8);
            // getUriForFile throws if the file is outside the paths configured for this authority,
            // and that exception leaves this method.
            uris.add(
                FileProvider.getUriForFile(
                    this,
                    "com.meltanor.twinotegj.update.fileprovider",
                    exportFile
                )
            );
        }

        if(uris.isEmpty()){
            return false;
        }

        // Shares all written files in one chooser, with read access granted to the receiving app
        // for the content URIs.
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.type = "text/*";
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Twinote笔记导出");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "导出笔记"));
        return true;
    }

    /**
     * Expects fileName, mimeType, and either bytes or path. Returns false for a bad payload and
     * rethrows write failures after removing the MediaStore row.
     */
    @Suppress("UNCHECKED_CAST")
    fun saveImageToGallery(arguments: Any?): Boolean {
        val payload = arguments as? Map<String, Any?> ?: return false;
        val rawFileName = payload["fileName"] as? String;
        // A blank name gets a timestamped default. After sanitizing, ".jpg" is added only when no
        // dot is present: " photo 1 " becomes "photo_1.jpg", and "a.png" stays as it is.
        val fileName = (rawFileName?.trim().takeUnless { it.isNullOrEmpty() } ?: "twinote_${System.currentTimeMillis()}.jpg")
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .let {
                if(it.contains(".")) it else "$it.jpg"
            };
        // Any value not starting with "image/" is replaced by image/jpeg.
        val mimeType = (payload["mimeType"] as? String)
            ?.takeIf { it.startsWith("image/") }
            ?: "image/jpeg";

        val resolver = this.contentResolver;
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // On API 29+ the image goes under Pictures/Twinote and stays marked pending, so other
            // apps don't see it half-written.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Twinote");
                put(MediaStore.MediaColumns.IS_PENDING, 1);
            }
        }

        // A null insert result means MediaStore refused the row.
        val targetUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return false;

        try {
            resolver.openOutputStream(targetUri).use { output ->
                if(output == null){
                    return false;
                }
                // Raw bytes take precedence; "path" is read only when "bytes" is absent or not a
                // ByteArray.
                val bytes = payload["bytes"] as? ByteArray;
                if(bytes != null){
                    output.write(bytes);
                } else {
                    val path = payload["path"] as? String ?: return false;
                    File(path).inputStream().use { input ->
                        input.copyTo(output);
                    }
                }
            }

            // Clearing IS_PENDING publishes the finished image to the gallery.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                val publishedValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0);
                };
                resolver.update(targetUri, publishedValues, null, null);
            }
        } catch (error: Exception) {
            // Deletes the inserted row so a failed write leaves no empty entry, then rethrows for
            // the channel handler to report as save_image_failed.
            resolver.delete(targetUri, null, null);
            throw error;
        }
        return true;
    }

    /**
     * A pending permission call is answered first. Granted status comes from re-checking the
     * permission rather than from grantResults; otherwise the callback continues a pickImages
     * request.
     */
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<out String>, grantResults:IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode != this.photoPermissionRequestCode){
            return;
        }
        val result = this.pendingPermissionResult;
        if(result != null){
            val granted = if(this.pendingPermissionType == "full") {
                this.hasImagePermission();
            } else {
                this.hasWritePermission();
            };
            result.success(granted);
            this.pendingPermissionResult = null;
            this.pendingPermissionType = null;
            return;
        }
        // Picker flow: opens the picker if the grant went through, otherwise fails the pending
        // call and resets the picker state.
        if(this.hasImagePermission()){
            this.launchPhotoPicker();
        } else {
            this.pendingPickerResult?.error("photo_permission_denied", "Photo library permission was not granted.", null);
            this.pendingPickerResult = null;
            this.pickerMaxCount = 4;
        }
    }

    /**
     * Uses the same API-level switch as the request code, so the check matches the permission that
     * was asked for.
     */
    fun hasImagePermission():Boolean {
        val permission = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            android.Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            android.Manifest.permission.READ_EXTERNAL_STORAGE;
        };
        return this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns true on API 29+ without any check, so write-permission requests never prompt there.
     */
    fun hasWritePermission():Boolean {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            return true;
        }
        return this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the document picker for images with multiple selection; the count limit is not passed
     * to it but applied in onActivityResult. If the intent cannot start, the pending call fails
     * and the state resets.
     */
    fun launchPhotoPicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE);
            type = "image/*";
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        };
        try {
            @Suppress("DEPRECATION")
            this.startActivityForResult(intent, this.photoPickerRequestCode);
        } catch (error: Exception) {
            this.pendingPickerResult?.error("photo_picker_unavailable", error.message ?: "Photo picker unavailable.", null);
            this.pendingPickerResult = null;
            this.pickerMaxCount = 4;
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode:Int, resultCode:Int, intent:Intent?) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode != this.photoPickerRequestCode){
            return;
        }
        if(resultCode != RESULT_OK || intent == null){
            this.replyWithImages(emptyList());
            return;
        }
        // Extract URIs from clip data or single data
        val uris = mutableListOf<Uri>();
        val clipData = intent.clipData;
        // A multi-selection arrives as clipData; a single pick may come only in data.
        if(clipData != null){
            for(index in 0 until clipData.itemCount){
                uris.add(clipData.getItemAt(index).uri);
            }
        } else {
            val single = intent.data;
            if(single != null){
                uris.add(single);
            }
        }
        // Keeps the first pickerMaxCount URIs: picking 6 with max 4 returns the first 4.
        val selectedUris = uris.take(this.pickerMaxCount);
        this.replyWithImages(
            selectedUris.mapIndexed { index, uri ->
                val mimeType = contentResolver.getType(uri) ?: "image/jpeg";
                // Extension from the MIME type: "image/png" gives "png", "image/svg+xml" gives
                // "svg", and a type with no slash or an empty subtype gives "jpg".
                val extension = mimeType.substringAfter('/', "jpg").substringBefore('+').ifBlank { "jpg" };
                // A DISPLAY_NAME lookup that fails, is missing, or finds no row falls back to a
                // generated name.
                val displayName = try {
                    contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                        val nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        if(nameIndex >= 0 && cursor.moveToFirst()){
                            cursor.getString(nameIndex);
                        } else {
                            null;
                        }
                    };
                } catch (_: Exception) {
                    null;
                } ?: "picked_${System.currentTimeMillis()}_$index.$extension";

                // Each image is copied into a cache subfolder so Dart gets a plain file path; the
                // timestamp and index prefix keep copies of same-named images apart.
                val cacheRoot = File(this.cacheDir, "twinote_images");
                cacheRoot.mkdirs();
                val outputFile = File(
                    cacheRoot,
                    "${System.currentTimeMillis()}_${index}_${displayName.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
                );
                // Images that cannot be opened or copied are skipped
                try {
                    // On success use returns copyTo's byte count, so the result is non-null; a
                    // null stream or a caught exception yields null, and the element is dropped by
                    // filterNotNull.
                    contentResolver.openInputStream(uri)?.use { input ->
                        outputFile.outputStream().use { output -> input.copyTo(output) }
                    }
                } catch (_: Exception) {
                    null;
                } ?: return@mapIndexed null;

                // Reads only the header for dimensions without decoding pixels; an undecodable
                // file leaves -1, which is raised to 0.
                val bounds = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true;
                };
                BitmapFactory.decodeFile(outputFile.absolutePath, bounds);
                mapOf(
                    "path" to outputFile.absolutePath,
                    "name" to outputFile.name,
                    "size" to outputFile.length(),
                    "width" to bounds.outWidth.coerceAtLeast(0),
                    "height" to bounds.outHeight.coerceAtLeast(0),
                    "mimeType" to mimeType,
                );
            }.filterNotNull(),
        );
    }

    /**
     * Answers the pending picker call, if any, and then resets picker state so a new pickImages is
     * accepted.
     */
    fun replyWithImages(images: List<Map<String, Any?>>) {
        this.pendingPickerResult?.success(mapOf(
            "authorized" to this.hasImagePermission(),
            "images" to images,
        ));
        this.pendingPickerResult = null;
        this.pickerMaxCount = 4;
    }

    /**
     * One shared Runnable instance, so every scheduled title refresh posts the same object.
     */
    private val updateTitleRunnable = Runnable {
        applyAppTitle()
    }

    // Applies the title now and again after the window has settled
    fun scheduleTitleUpdates() {
        applyAppTitle();
        // Earlier posts are not cancelled, so each call from configureFlutterEngine, onCreate and
        // onResume queues three more refreshes.
        this.window.decorView.post(this.updateTitleRunnable);
        this.window.decorView.postDelayed(this.updateTitleRunnable, 500);
        this.window.decorView.postDelayed(this.updateTitleRunnable, 1500);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        scheduleTitleUpdates();
    }

    override fun onResume() {
        super.onResume();
        scheduleTitleUpdates();
    }

    override fun onDestroy() {
        // Errors from unregistering are ignored; clearing the field lets a later startApkDownload
        // register a fresh receiver.
        val receiver = downloadReceiver

        if (receiver != null) {
            try {
                unregisterReceiver(receiver)
            } catch (_: Throwable) {
            }
        }

        downloadReceiver = null

        super.onDestroy()
    }

    fun applyAppTitle() {
        // A blank app_name resource falls back to a default label; the same text is used for the
        // title and the recents-screen task description.
        val appName = getString(R.string.app_name).trim().ifEmpty { "twinote工具" };
        title = appName;
        setTaskDescription(ActivityManager.TaskDescription(appName));
    }


}
