// Stand-in for Firebase Performance (com.google.firebase.perf.network.FirebasePerfUrlConnection): no timing is recorded,
// the connection and stream are handed back as they are.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
