// Stand-in for Firebase Realtime Database's error, which no registry here serves. The in-process
// tree never cancels a listener, so nothing creates one; it exists for onCancelled's signature.
package com.google.firebase.database;

public class DatabaseError {
    DatabaseError() {
    }
}
