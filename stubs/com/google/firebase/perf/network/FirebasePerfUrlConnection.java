// Stand-in for Firebase Performance's FirebasePerfUrlConnection, which the Firebase perf plugin
// injects and is not served here. There is no performance monitoring: the connection is returned as is.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object urlConnection) {
        return urlConnection;
    }
}
