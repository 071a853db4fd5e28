// Stand-in for Firebase Instance ID, which no registry here serves: the token is a random UUID
// made once per process instead of one issued by a server.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // Never null here; the library's token may be null until issued.
        return token;
    }
}
