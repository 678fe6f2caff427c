// Stand-in for Firebase Storage: a file's place; its download URL is the stored file's URI.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(path.isEmpty() ? name : path + "/" + name);
    }

    private File file() {
        return new File(new File(ActivityThread.currentApplication().getFilesDir(), "firebase_storage"), path);
    }

    /** Copies the content's bytes into the stored file. */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> upload = new TaskCompletionSource<>();
        // The copy runs on the main thread; Firebase uploads in the background.
        new Handler(Looper.getMainLooper()).post(() -> {
            File target = file();
            target.getParentFile().mkdirs();
            try (InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri);
                 OutputStream out = Files.newOutputStream(target.toPath())) {
                if (in == null) throw new FileNotFoundException(uri.toString());
                in.transferTo(out);
                upload.setResult(new UploadTask.TaskSnapshot());
            } catch (Exception e) {
                upload.setException(e);
            }
        });
        return new UploadTask(upload.getTask());
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> url = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            // A missing file fails with FileNotFoundException here; Firebase fails with a
            // StorageException whose code is object not found.
            if (file().isFile()) url.setResult(Uri.fromFile(file()));
            else url.setException(new FileNotFoundException("no file at " + path));
        });
        return url.getTask();
    }
}
