/*
 * Builds a GET request carrying AppID and UID, runs it on a new background thread, and turns the
 * body into a code, message and data. That result is posted to the main looper, where the command
 * type selects the one listener that hears it. A type whose listener is still unset at that moment
 * has its answer dropped. Listeners are read only when the posted runnable runs, so setting one
 * after the call but before the answer arrives still works.
 */
package com.aldatia.toollist_three.tool;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aldatia.authclient_three.LocalData;
import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.serverutil.HttpGetAsyncTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Requests to the tool-list server, answered to the listeners on the main thread: the server's
 * Code, Message and Data, or -1 when the server cannot be reached and -2 when its answer cannot be
 * read. The server address is the system property aldatia.toollist.url, else the SDK's default
 * host with the scheme NPPlayGameSDK.setSSL chose. */
public class ToolListHttpClient {
    public interface OnSurveyBannerHttpListener {
        void onEvent(int resultCode, String resultMfg, String JSONData, int type);
    }

    public interface OnPreLoginListener {
        void onEvent(int resultCode, String resultMfg, String JSONData, int type);
    }

    private final Activity activity;
    /**
     * Carries answers from the worker thread to the main thread, where the listeners are called.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnSurveyBannerHttpListener surveyBannerListener;
    private OnPreLoginListener preLoginListener;

    public ToolListHttpClient(Activity activity) {
        this.activity = activity;
    }

    public void setSurveyBannerListener(OnSurveyBannerHttpListener listener) {
        surveyBannerListener = listener;
    }

    public void setPreLoginListener(OnPreLoginListener listener) {
        preLoginListener = listener;
    }

    /** Pre-registers this player for the app id (the game's own when none is given). */
    public void queryPREDialogData(String appId) {
        // Uses the activity given to the constructor as the context for reading the UID.
        toolListHttpConnection(activity, ToolListCommandType.PRE_REGISTRATION, -1, appId);
    }

    public void toolListHttpConnection(Context context, final ToolListCommandType type, int index, String appId) {
        final Map<String, String> params = new HashMap<String, String>();
        // A null or empty appId falls back to the SDK's app id.
        params.put("AppID", appId == null || appId.isEmpty() ? NPPlayGameSDK.getInstance().getAppId() : appId);
        params.put("UID", LocalData.getNPUid(context, false));
        final String url = System.getProperty("aldatia.toollist.url",
                NPPlayGameSDK.getScheme() + "toollist.aldatia.example") + type.path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpGetAsyncTask task = new HttpGetAsyncTask(params, null);
                // Only an empty body is taken as a failed connection (-1); any other body goes to
                // the JSON parse.
                String body = task.fetch(url);
                int code;
                String message;
                String data = "";
                if (body.isEmpty()) {
                    code = -1;
                    message = "connection failed";
                } else {
                    try {
                        JSONObject json = new JSONObject(body);
                        // getInt throws when Code is missing or not a number, which leads to -2.
                        // optString gives "" for a missing Message or Data.
                        code = json.getInt("Code");
                        message = json.optString("Message");
                        data = json.optString("Data");
                    } catch (Exception e) {
                        code = -2;
                        message = "bad answer: " + e;
                    }
                }
                // Runs on the worker thread; answer moves the delivery onto the main thread.
                answer(type, code, message, data);
            }
        }).start();
    }

    /**
     * A type that matches neither branch, or whose listener is null, is dropped without any
     * callback.
     */
    private void answer(final ToolListCommandType type, final int code, final String message, final String data) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (type == ToolListCommandType.PRE_REGISTRATION && preLoginListener != null) {
                    // The type argument is the ordinal: 0 for SURVEY_BANNER and 1 for
                    // PRE_REGISTRATION.
                    preLoginListener.onEvent(code, message, data, type.ordinal());
                } else if (type == ToolListCommandType.SURVEY_BANNER && surveyBannerListener != null) {
                    surveyBannerListener.onEvent(code, message, data, type.ordinal());
                }
            }
        });
    }
}
