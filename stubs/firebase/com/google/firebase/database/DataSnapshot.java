// Stand-in for Firebase Realtime Database's snapshot, which no registry here serves: the value at
// a path when a listener was told of it (null if nothing is stored there).
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** A leaf value as it was written, a Map<String, Object> for a node with children, or null. */
    public Object getValue() {
        return value;
    }
}
