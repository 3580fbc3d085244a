/*
 * Builds a pre-registration page entirely in code. Title and Message are read from binddata as
 * JSON, the background colour is chosen by bindsuccess, and a close button notifies the game
 * listener, when one is set, and then the page listener. The page size swaps the two sides by
 * orientation. The size is set through RelativeLayout params, so the centring rule applies only
 * when the caller adds the page to a RelativeLayout.
 */
package com.aldatia.toollist_three.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** The pre-registration page built from the tool-list server's answer: its title and message,
 * and a button that closes the page (code 0 to both listeners). */
public class NPPreRegistrationPage {
    public interface OnPreRegListener {
        void onEvent(int resultCode, String resultMfg);
    }

    private final Activity activity;
    private final int orientation;
    private final int shortSide;
    private final int longSide;
    private final OnPreRegListener gameListener;
    private final OnPreRegListener pageListener;

    public NPPreRegistrationPage(Activity activity, int orientation, int shortSide, int longSide,
                                 OnPreRegListener gameListener, OnPreRegListener pageListener) {
        this.activity = activity;
        this.orientation = orientation;
        this.shortSide = shortSide;
        this.longSide = longSide;
        this.gameListener = gameListener;
        this.pageListener = pageListener;
    }

    /** bindsuccess 1: this player is now pre-registered; 0: it already was. */
    public View createBindingView(int bindsuccess, String binddata, String appId) {
        String title = "";
        // The message starts as the raw text so it survives a parse failure; the title then stays
        // empty.
        String message = binddata;
        try {
            // In valid JSON, a missing Title or Message becomes "" through optString, not the raw
            // text, so a JSON answer without Message shows an empty message.
            JSONObject json = new JSONObject(binddata);
            title = json.optString("Title");
            message = json.optString("Message");
        } catch (Exception e) {
            // an answer that is not JSON is shown as it came
        }
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        // One colour for 1 and another for every other value, 0 included.
        page.setBackgroundColor(bindsuccess == 1 ? Color.parseColor("#E8F5E9") : Color.parseColor("#FFF3E0"));
        // Portrait puts the short side across: with shortSide 1080 and longSide 1920, portrait
        // gives 1080 by 1920. Any other orientation value gives 1920 by 1080.
        int width = orientation == Configuration.ORIENTATION_PORTRAIT ? shortSide : longSide;
        int height = orientation == Configuration.ORIENTATION_PORTRAIT ? longSide : shortSide;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        page.setLayoutParams(params);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(22);
        titleView.setTextColor(Color.BLACK);
        page.addView(titleView);

        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setTextSize(16);
        messageView.setTextColor(Color.DKGRAY);
        page.addView(messageView);

        Button close = new Button(activity);
        close.setText(android.R.string.ok);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gameListener != null) gameListener.onEvent(0, "close");
                // The page listener is called without a null check, so a non-null one must be
                // passed to the constructor; it always runs after the game listener.
                pageListener.onEvent(0, "close");
            }
        });
        page.addView(close);
        return page;
    }
}
