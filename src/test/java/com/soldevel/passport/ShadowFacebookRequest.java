package com.soldevel.passport;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for Android's HTTP stack under Facebook's SDK. Facebook's Request.createConnection sets
 * a chunked streaming mode on every connection; Android sends such a GET, the JVM's
 * HttpURLConnection refuses it. This opens the connection with the same User-Agent and
 * Accept-Language headers and no streaming mode.
 */
@Implements(className = "com.facebook.Request")
public class ShadowFacebookRequest {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", ReflectionHelpers.callStaticMethod(Request.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
