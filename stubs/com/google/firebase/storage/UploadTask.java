// Stand-in for Firebase Storage: the task of one upload.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    /**
     * Empty, unlike Firebase's, which reports bytes sent and metadata.
     */
    public static class TaskSnapshot {
    }
}
