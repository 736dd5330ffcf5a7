package com.google.firebase.storage;

/**
 * Stand-in for Firebase Storage (not served by any registry): storage paths resolve against the
 * local stand-in server, whose base URL is the system property "radionet.server".
 */
public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
