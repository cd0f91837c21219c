/*
 * Serves two method channels with one handler class, chosen by the channel kind given at
 * construction. Kind 0 handles photo permission checks, image picking and saving images to the
 * gallery, and any other kind handles note export. Calls that need a user response store their
 * result on the activity in pendingPickerResult or pendingPermissionResult instead of answering it
 * here. While a result is stored there, competing requests fail with photo_picker_busy. The
 * activity does the actual permission checks, picking, saving and exporting.
 */
package app.channel

import android.Manifest
import android.os.Build
import com.meltanor.twinotegj.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class StorageMethodHandler(
    private val activity: MainActivity,
    private val channelKind: Int,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // The kind is fixed for each instance, so a method name that belongs to the other kind
        // falls through to notImplemented.
        when (channelKind) {
            // Photos
            0 -> {
                when (call.method) {
                    "isFullPhotoAccessAuthorized" -> {
                        result.success(
                            activity.hasImagePermission(),
                        )
                    }

                    "pickImages" -> {
                        // A missing maxCount defaults to 4, and the value is then clamped to 1..4.
                        // For example, 10 becomes 4, 0 or any negative value becomes 1, and 3
                        // stays 3.
                        val requestedCount =
                            call.argument<Int>("maxCount")
                                ?: 4
                        val maxCount = requestedCount
                            .coerceIn(
                                1,
                                4,
                            )

                        // Only one pick may be pending at a time. A second call is rejected and
                        // leaves the stored result of the first untouched.
                        if (activity.pendingPickerResult != null) {
                            result.error(
                                "photo_picker_busy",
                                "Photo picker is already open.",
                                null,
                            )
                            return
                        }

                        // The result and limit are stored before the picker or permission prompt
                        // starts. This result is not answered in this method.
                        activity.pendingPickerResult = result
                        activity.pickerMaxCount = maxCount

                        if (activity.hasImagePermission()) {
                            activity.launchPhotoPicker()
                        } else {
                            // Android 13 (TIRAMISU) and later ask for the media-images permission,
                            // while older versions ask for external-storage read access. The grant
                            // comes back to the activity under photoPermissionRequestCode.
                            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                Manifest.permission.READ_MEDIA_IMAGES
                            } else {
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            }
                            activity.requestPermissions(
                                arrayOf(permission),
                                activity.photoPermissionRequestCode,
                            )
                        }
                    }

                    "saveImageToGallery" -> {
                        // Saving is refused up front when write permission is missing. Otherwise
                        // the raw call arguments go to the activity, and its return value becomes
                        // the result.
                        if (!activity.hasWritePermission()) {
                            result.error(
                                "photo_permission_denied",
                                "Photo library permission was not granted.",
                                null,
                            )
                            return
                        }

                        try {
                            result.success(
                                activity.saveImageToGallery(
                                    call.arguments,
                                ),
                            )
                        } catch (error: Exception) {
                            result.error(
                                "save_image_failed",
                                error.message,
                                null,
                            )
                        }
                    }

                    "isPhotoAddAccessAuthorized" -> {
                        result.success(
                            activity.hasWritePermission(),
                        )
                    }

                    "requestPhotoAddAccess" -> {
                        // The request is rejected while either a pick or another permission
                        // request is waiting, because both use the activity's pending slots.
                        if (
                            activity.pendingPickerResult != null ||
                            activity.pendingPermissionResult != null
                        ) {
                            result.error(
                                "photo_picker_busy",
                                "Photo permission request is already running.",
                                null,
                            )
                            return
                        }
                        if (!activity.hasWritePermission()) {
                            activity.pendingPermissionResult = result
                            activity.pendingPermissionType = "add"
                            // On Android 10 (Q) and later no runtime permission is requested. The
                            // call answers true and clears the pending slots it has just set.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                result.success(true)
                                activity.pendingPermissionResult = null
                                activity.pendingPermissionType = null
                                return
                            }
                            // Below Q, the write permission is requested, and the stored result,
                            // tagged add, is not answered here.
                            activity.requestPermissions(
                                arrayOf(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                ),
                                activity.photoPermissionRequestCode,
                            )
                            return
                        }
                        result.success(
                            true,
                        )
                    }

                    "requestFullPhotoAccess" -> {
                        if (
                            activity.pendingPickerResult != null ||
                            activity.pendingPermissionResult != null
                        ) {
                            result.error(
                                "photo_picker_busy",
                                "Photo permission request is already running.",
                                null,
                            )
                            return
                        }
                        // This follows the same pattern as the add request but is tagged full,
                        // with the read permission chosen by SDK level as in pickImages. When
                        // access is already held, it answers true at once without prompting.
                        if (!activity.hasImagePermission()) {
                            activity.pendingPermissionResult = result
                            activity.pendingPermissionType = "full"
                            activity.requestPermissions(
                                arrayOf(
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
                                    else Manifest.permission.READ_EXTERNAL_STORAGE,
                                ),
                                activity.photoPermissionRequestCode,
                            )
                            return
                        }
                        result.success(
                            true,
                        )
                    }

                    else -> result.notImplemented()
                }
            }

            // Files (export)
            else -> {
                when (call.method) {
                    "exportFiles" -> {
                        try {
                            // The raw arguments go to the activity unchanged, and any exception
                            // becomes note_export_failed carrying its message.
                            result.success(activity.exportNotes(call.arguments))
                        } catch (error: Exception) {
                            result.error("note_export_failed", error.message, null)
                        }
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }
}
