/*
 * Sends a form POST or a GET with the map as its query string, through HttpURLConnection.
 * doInBackground posts to the first URL passed to execute, off the main thread. The static post
 * and request do the same work on the calling thread, and HttpGetAsyncTask shares request.
 */
package com.aldatia.serverutil;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** Posts the map as a form body to the url given to execute; the result is the response body, or
 * "" when the request fails. */
@SuppressWarnings("deprecation")
public class HttpPostAsyncTask extends AsyncTask<String, Void, String> {
    private final Map<String, String> params;

    public HttpPostAsyncTask(Map<String, String> params, Object unused) {
        this.params = params;
    }

    @Override
    protected String doInBackground(String... urls) {
        // Only urls[0] is used; any further URLs are ignored.
        return post(urls[0], params);
    }

    public static String post(String url, Map<String, String> params) {
        return request("POST", url, params);
    }

    static String request(String method, String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            String query = encode(params);
            if (method.equals("GET") && !query.isEmpty()) {
                url = url + (url.contains("?") ? "&" : "?") + query;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 15 s; a timeout is caught at 863 and gives "".
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            if (method.equals("POST")) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            // Status 400 or above reads the error stream, so server error pages come back as the
            // body, not as "".
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            // Any failure, bad URL or network error, returns "", so callers cannot tell failure
            // from an empty body.
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static String encode(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (params == null) return "";
        // Pairs follow the map's iteration order; {"a":"x y"} encodes as "a=x+y", null values as
        // "a=".
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
