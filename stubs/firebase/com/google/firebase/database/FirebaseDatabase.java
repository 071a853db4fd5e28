// Stand-in for Firebase Realtime Database, which no registry here serves: an in-process tree of
// values shared by everything in this process; nothing is sent to or read from a server.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final DatabaseReference root = new DatabaseReference(java.util.Collections.<String>emptyList());

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        // No FirebaseApp is needed here, unlike the library, which throws without one.
        return INSTANCE;
    }

    /** The reference to the root of the tree. */
    public DatabaseReference getReference() {
        return root;
    }
}
