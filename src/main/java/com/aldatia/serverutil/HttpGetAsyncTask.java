package com.aldatia.serverutil;

import android.os.AsyncTask;

import java.util.Map;

/** Sends the map as the query string of a GET to the url given to execute; the result is the
 * response body, or "" when the request fails. */
@SuppressWarnings("deprecation")
public class HttpGetAsyncTask extends AsyncTask<String, Void, String> {
    private final Map<String, String> params;

    public HttpGetAsyncTask(Map<String, String> params, Object unused) {
        this.params = params;
    }

    @Override
    protected String doInBackground(String... urls) {
        return fetch(urls[0]);
    }

    /** The same request, on the caller's thread. */
    public String fetch(String url) {
        return HttpPostAsyncTask.request("GET", url, params);
    }
}
