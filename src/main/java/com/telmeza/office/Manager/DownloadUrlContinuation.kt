/*
 * Chains an upload task to a download-URL lookup, so callers get one task that either yields the
 * stored file's URL or fails with the upload's error.
 */
package com.telmeza.office.Manager

import android.net.Uri

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

// After the upload finishes, fetches the download URL of the uploaded file
internal class DownloadUrlContinuation(private val filepath: StorageReference) : Continuation<UploadTask.TaskSnapshot?, Task<Uri>> {
    override fun then(task: Task<UploadTask.TaskSnapshot?>): Task<Uri> {
        // A failed task that carries no exception falls through here and still requests the URL.
        if (!task.isSuccessful) {
            task.exception?.let {
                throw it
            }
        }
        return filepath.downloadUrl
    }
}
