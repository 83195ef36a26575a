package cl.teldetor.chofereslinares.ClassesMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls a web service of the central and returns the body as text. Any network failure or an
 * answer other than 200 throws, and every caller reads that as "no internet".
 */
public class WebRequest {

    /**
     * When the system property "servidor" is set (for example http://127.0.0.1:8080), it replaces
     * the scheme and host of every URL, calls and WebView pages alike, so the app talks to that
     * central instead.
     */
    public static String servidor(String url) {
        String servidor = System.getProperty("servidor");
        if (servidor != null && !servidor.isEmpty()) {
            url = servidor + url.replaceFirst("^[a-zA-Z]+://[^/]+", "");
        }
        return url;
    }

    public String makeWebServiceCall(String url, int requestMethod) throws IOException {
        url = servidor(url);
        HttpURLConnection conn = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
        try {
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod(requestMethod == 1 ? "GET" : "POST");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    // Escapes what may not stand in a URL (quotes, braces, spaces...) as the platform's client does;
    // an escape already present (%20) is kept.
    private static String encodeUrl(String url) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes("UTF-8")) {
            int c = b & 0xFF;
            if (c > 32 && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
                sb.append((char) c);
            } else {
                sb.append(String.format("%%%02X", c));
            }
        }
        return sb.toString();
    }
}
