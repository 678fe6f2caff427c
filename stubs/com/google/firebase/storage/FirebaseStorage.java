// Stand-in for Firebase Storage: files are kept in a folder of the app's own files on this machine.
package com.google.firebase.storage;

public class FirebaseStorage {
    public static FirebaseStorage getInstance() {
        // A new object each call; Firebase hands back one shared default instance.
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
