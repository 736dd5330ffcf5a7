package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for Firebase Storage's StorageReference: getDownloadUrl asks the local stand-in server
 * (system property "radionet.server") with a real HEAD request whether the object exists.
 */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        return new StorageReference(path.isEmpty() ? childPath : path + "/" + childPath);
    }

    public String getPath() {
        return "/" + path;
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                String url = System.getProperty("radionet.server", "http://127.0.0.1:8765") + "/storage/" + path;
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("HEAD");
                int code = connection.getResponseCode();
                connection.disconnect();
                // Only HTTP 200 counts as existing; any other code, such as 404, fails the task
                // with FileNotFoundException, where Firebase gives a StorageException.
                if (code == HttpURLConnection.HTTP_OK) source.setResult(Uri.parse(url));
                else source.setException(new FileNotFoundException("Object does not exist at location: " + path));
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }
}
