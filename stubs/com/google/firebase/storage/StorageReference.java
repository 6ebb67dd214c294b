/* Stand-in for Firebase Storage's StorageReference (see FirebaseStorage): a path under the folder. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String path) {
        return new StorageReference(this.path + "/" + path);
    }

    /** The file's Uri, or a failure where there is no such file. */
    public Task<Uri> getDownloadUrl() {
        File file = new File(System.getProperty("firebase.storage.dir", "."), path);
        // Gives a local file: Uri, where Firebase gives an https download URL.
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file))
                : Tasks.forException(new FileNotFoundException("Object does not exist at location " + path));
    }
}
