/*
 * Shows a survey panel over a half-dimmed window, built from a JSON string passed in the launch
 * intent's "data" extra. onCreate runs in a fixed order: StartCount sizes the panel from the
 * screen, getConfigurationOrientation reads the orientation, and initFragment packs both into the
 * fragment's arguments and queues the fragment into a generated container. Only then is the
 * portrait or landscape layout built around that container. When the JSON's Data array holds
 * exactly one entry whose LinkType is 1, isuniquebanner hides the panel and a dialog asks whether
 * to open that entry's Url in a browser. Either answer finishes the activity.
 */
package com.aldatia.toollist_three.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.aldatia.toollist_three.data.NPSurveyData;
import com.aldatia.toollist_three.fragment.NPSurveyFragment;
import com.aldatia.toollist_three.tool.NPBitmapUtils;
import com.aldatia.toollist_three.tool.NPDialogFragment;
import com.aldatia.toollist_three.tool.NPResolutionCounter;
import com.aldatia.toollist_three.tool.NPToolUtils;
import com.aldatia.toollist_three.tool.ToolListHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class NPSurveyActivity extends Activity {
    private static final String TAG = "ToolMenusurvey";
    private static ToolListHttpClient toollistHttpclient;
    private FrameLayout contentsurveyFrameLayout = null;
    private NPSurveyFragment surveyFragment = null;
    private int menuListHeight;
    /**
     * Static, so it is shared by every instance and replaced with one bound to the newest activity
     * on each onCreate.
     */
    public static NPBitmapUtils npBitmapUtils;
    /**
     * Stays -1 until getConfigurationOrientation runs, and it must run before initFragment copies
     * this value into the fragment arguments.
     */
    private int npToolListOrientation = -1;
    public boolean islandscape = true;
    public static String isRead = "";
    private String bannerdata = "";
    private int bannerWidth;
    private int bannerHeight;
    private int baseDialogWidth;
    private int baseDialogHeight;
    private int barHeight;
    private int menuListWidth;
    private int barWidth;
    private int cancelBtnWidth;
    /**
     * Set in initFragment before the layout is built, so the layout methods can hide the panel
     * while the browser prompt is shown.
     */
    private boolean isuniquebanner = false ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The survey is rebuilt from the intent on every create, so no saved fragment is restored
        // beside the new one: it would look for the old generated container id.
        super.onCreate(null);
        Bundle bundle = getIntent().getExtras();
        // The launch intent must carry extras; without them bundle is null and this line throws.
        bannerdata = bundle.getString("data");
        Log.d(TAG, "bannerdata = " + bannerdata);
        setBackgroundAlpha();
        Log.d(TAG, "NPToolListActivity onCreate");
        npBitmapUtils = new NPBitmapUtils(this);
        // Must run before initFragment, which copies bannerWidth and bannerHeight into the
        // fragment arguments; if it ran later, the fragment would get zeros.
        StartCount();
        getConfigurationOrientation();
        initFragment(savedInstanceState);
        // An orientation other than landscape or portrait sets no content view and leaves only the
        // dimmed window. An IllegalStateException while building the layout finishes the activity
        // instead of crashing it.
        try {
            if (npToolListOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setContentView(surveylandScapeUI());
                islandscape = true;
            } else if (npToolListOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setContentView(surveyportraitUI());
                islandscape = false;
            } else {
                Log.i(TAG, "Orientation = " + npToolListOrientation);
            }
        } catch (IllegalStateException e) {
            Log.i(TAG, "IllegalStateException = " + e.toString());
            finish();
        }
    }

    //將背景設為半透明
    private void setBackgroundAlpha() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // dimAmount only takes effect together with FLAG_DIM_BEHIND, so both are needed; 0.5
        // darkens the content behind by half.
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private void initFragment(Bundle savedInstanceState) {
        if (contentsurveyFrameLayout == null) {
            contentsurveyFrameLayout = new FrameLayout(this);
        }

        // A fresh generated id lets the fragment transaction find the container. commit() only
        // schedules the add, so the container is already inside the content view set later in
        // onCreate when the transaction runs.
        contentsurveyFrameLayout.setId(FrameLayout.generateViewId());
        //  提供給Fragment使用的，如果Fragment遇到系統回收要重開時就會傳入這個bundle
        Bundle bundle_to_fragment = new Bundle();
        //實作NPSurveyFragment的初始化inflateview時，須要使用到的變數
        bundle_to_fragment.putInt("bannerWidth", bannerWidth);
        bundle_to_fragment.putInt("bannerHeight", bannerHeight);
        bundle_to_fragment.putInt("npToolListOrientation", npToolListOrientation);
        bundle_to_fragment.putString("bannerdata", bannerdata);
        try {
            JSONObject json = new JSONObject(bannerdata);
            // getString also accepts Data given as a nested array, because the value is turned
            // into text and parsed again here.
            JSONArray array = new JSONArray(json.getString("Data"));
            // Only a one-entry array is checked for a direct link; other lengths go straight to
            // the fragment.
            if (array.length() == 1){
                JSONObject jUnique =  new JSONObject( array.get(0).toString());
                Log.i(TAG, "JSON 0  = " + array.get(0).toString());
                NPSurveyData bannerData = new NPSurveyData();
                bannerData.setIndex(0);
                bannerData.setBannerUrl(jUnique.getString("PicUrl"));
                bannerData.setWebViewUrl(jUnique.getString("Url"));
                bannerData.setLinkType(jUnique.getInt("LinkType"));
                int  BantypeUnique = jUnique.getInt("LinkType");
                String WeburlUnique = jUnique.getString("Url");
                Log.i(TAG, "BantypeUnique  = " + BantypeUnique);
                Log.i(TAG, "WeburlUnique  = " + WeburlUnique);


                // With LinkType 1 the panel is hidden and the prompt from webcheck is shown, but
                // the fragment is still added below.
                if(BantypeUnique ==1 ){
                    Log.i(TAG, "Unique into 1 ");
                    isuniquebanner = true;
                    webcheck(WeburlUnique);
                }
            }


        } catch (Exception e) {
            // Malformed JSON or a missing key is only logged; the fragment is still created with
            // the raw bannerdata string.
            Log.i("ToolClient",e.toString());
        }

        surveyFragment = new NPSurveyFragment();
        // The listener only logs the survey result; nothing is passed back to the caller.
        surveyFragment.setPreEventListener(new NPSurveyFragment.OnPreEventListener() {
            @Override
            public void onProcessDoneEvent(int resultCode, String resultMag, int bindableType, String appid, String link, long time) {
                Log.d(TAG, "survey event " + resultCode + " " + resultMag + " type " + bindableType + " " + link);
            }
        });


        surveyFragment.setArguments(bundle_to_fragment);
        getFragmentManager().beginTransaction()
                .add(contentsurveyFrameLayout.getId(), surveyFragment)
                .commit();

    }

    /**
     * Builds a full-screen parent with a centered vertical column of baseDialogWidth by
     * baseDialogHeight. The column holds an empty bar of barHeight above a body of the banner
     * size, and the body holds the fragment container with the close button over its top right.
     * surveylandScapeUI builds the same tree; only the sizes StartCount picked for the orientation
     * differ.
     */
    private View surveyportraitUI() {
        RelativeLayout parent = new RelativeLayout(this);
        parent.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The whole panel is hidden while the single-link browser prompt is shown, so only the
        // dialog appears over the dimmed window.
        if (isuniquebanner == true) {
            parent.setVisibility(View.GONE);
        }
        LinearLayout ll = new LinearLayout(this);
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                baseDialogWidth, baseDialogHeight);
        backgroundParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ll.setLayoutParams(backgroundParams);
        ll.setOrientation(LinearLayout.VERTICAL);
        parent.addView(ll);

        RelativeLayout bar = new RelativeLayout(this);
        RelativeLayout.LayoutParams barparams = new RelativeLayout.LayoutParams(
                barWidth, barHeight);
        bar.setLayoutParams(barparams);
        ll.addView(bar);

        RelativeLayout body = new RelativeLayout(this);
        body.setBackgroundColor(Color.parseColor("#F4F4F4"));
        RelativeLayout.LayoutParams bodyparams = new RelativeLayout.LayoutParams(
                bannerWidth, bannerHeight);
        body.setLayoutParams(bodyparams);
        ll.addView(body);

        RelativeLayout.LayoutParams bodyWebViewParams = new RelativeLayout.LayoutParams(
                bannerWidth, bannerHeight);
        contentsurveyFrameLayout.setLayoutParams(bodyWebViewParams);
        body.addView(contentsurveyFrameLayout);

        Button cancelBtn = new Button(this);
        cancelBtn.setBackgroundResource(NPToolUtils.getIDFromDrawable(this, "survey_close"));
        RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(
                cancelBtnWidth, cancelBtnWidth);
        cancelParams.addRule(RelativeLayout.ALIGN_TOP);
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cancelBtn.setLayoutParams(cancelParams);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isuniquebanner = false ;
                // The close button is the only control in the panel that ends the activity.
                finish();
            }
        });
        body.addView(cancelBtn);
        return parent;
    }

    private View surveylandScapeUI() {
        RelativeLayout parent = new RelativeLayout(this);
        parent.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Same rule as in portrait: the panel is hidden while the browser prompt is up.
        if (isuniquebanner == true) {
            parent.setVisibility(View.GONE);
        }

        LinearLayout ll = new LinearLayout(this);
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
                baseDialogWidth, baseDialogHeight);
        backgroundParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ll.setLayoutParams(backgroundParams);
        ll.setOrientation(LinearLayout.VERTICAL);
        parent.addView(ll);

        RelativeLayout bar = new RelativeLayout(this);
        RelativeLayout.LayoutParams barparams = new RelativeLayout.LayoutParams(
                barWidth, barHeight);
        bar.setLayoutParams(barparams);
        ll.addView(bar);

        RelativeLayout body = new RelativeLayout(this);
        body.setBackgroundColor(Color.parseColor("#F4F4F4"));
        RelativeLayout.LayoutParams bodyparams = new RelativeLayout.LayoutParams(
                bannerWidth, bannerHeight);
        body.setLayoutParams(bodyparams);
        ll.addView(body);

        RelativeLayout.LayoutParams bodyWebViewParams = new RelativeLayout.LayoutParams(
                bannerWidth, bannerHeight);
        contentsurveyFrameLayout.setLayoutParams(bodyWebViewParams);
        body.addView(contentsurveyFrameLayout);

        Button cancelBtn = new Button(this);
        cancelBtn.setBackgroundResource(NPToolUtils.getIDFromDrawable(this, "survey_close"));
        RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(
                cancelBtnWidth, cancelBtnWidth);
        cancelParams.addRule(RelativeLayout.ALIGN_TOP);
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cancelBtn.setLayoutParams(cancelParams);
        body.addView(cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isuniquebanner = false ;
                finish();
            }
        });
        return parent;
    }

    private void getConfigurationOrientation() {
        //取出現在螢幕是直立還是橫放狀態
        npToolListOrientation = this.getResources().getConfiguration().orientation;

    }

    //詢問是否以瀏覽器開啟連結
    private void webcheck(final String weburl) {
        Log.i(TAG, "Unique into 1-2 ");
        final NPDialogFragment npDialogFragment = new NPDialogFragment();
        Bundle args = new Bundle();
        args.putString("content", NPToolUtils.getStringFromXml(this, "to_browser_dialog_content"));
        args.putString("leftbtn", NPToolUtils.getStringFromXml(this, "to_browser_btn_1"));
        args.putString("rightbtn", NPToolUtils.getStringFromXml(this, "to_browser_btn_2"));
        npDialogFragment.setArguments(args);
        npDialogFragment.setCancelable(false);
        npDialogFragment.setNegativeButtonListener(new NPDialogFragment.onNegativeButtonListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                npDialogFragment.dismiss();
                isuniquebanner = false ;
                NPSurveyActivity.this.finish();
            }
        });

        npDialogFragment.setPositiveButtonListener(new NPDialogFragment.onPositiveButtonListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = weburl;
                if (!url.contains("http")) {
                    url = "http://" + url;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                npDialogFragment.dismiss();
                isuniquebanner = false ;
                NPSurveyActivity.this.finish();
            }
        });
        // Called from initFragment during onCreate, so the prompt shows before the content view is
        // set.
        npDialogFragment.show(this.getFragmentManager(), "TAG");
    }


    /**
     * Sizes come from NPResolutionCounter, called with the longer screen side first. A square
     * screen takes the landscape branch.
     */
    private void StartCount() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int deviceHeight = dm.heightPixels;
        int deviceWidth = dm.widthPixels;
        Bundle countbundle;
        // Portrait worked example: webviewlongport 1000, titlebutton 100 and bannerlongside 700
        // give baseDialogHeight 900 and barHeight 900-700-100 = 100. The title height is
        // subtracted twice here, so the bar and the body fill 100 less than the column.
        if (deviceHeight > deviceWidth) {
            countbundle = NPResolutionCounter.countbannerratio("", deviceHeight, deviceWidth);

            menuListHeight = countbundle.getInt("titlebutton");


            bannerWidth = countbundle.getInt("bannershortside");
            bannerHeight = countbundle.getInt("bannerlongside");

            menuListWidth = bannerWidth;

            baseDialogWidth = countbundle.getInt("webviewshortport");
            baseDialogHeight = countbundle.getInt("webviewlongport") - menuListHeight;
            barHeight = baseDialogHeight - bannerHeight - menuListHeight;
            barWidth = baseDialogWidth;

            cancelBtnWidth = countbundle.getInt("cancelbutton");

        } else {
            // Landscape worked example: webviewlongland 1200 and titlebutton 200 give
            // baseDialogWidth 1000. webviewshortland 600 with bannershortside 500 gives barHeight
            // 100, so the bar and the body fill the column exactly.
            countbundle = NPResolutionCounter.countbannerratio("", deviceWidth, deviceHeight);

            menuListWidth = countbundle.getInt("titlebutton");

            bannerWidth = countbundle.getInt("bannerlongside");
            bannerHeight = countbundle.getInt("bannershortside");

            menuListHeight = bannerHeight;

            baseDialogWidth = countbundle.getInt("webviewlongland") - menuListWidth;
            baseDialogHeight = countbundle.getInt("webviewshortland");
            barHeight = baseDialogHeight - bannerHeight;
            barWidth = baseDialogWidth;

            cancelBtnWidth = countbundle.getInt("cancelbutton");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On API 24 and above the tool list language is applied again on every resume, so it holds
        // after returning from the browser or settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NPToolUtils.settingToolListLanguage(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Clears the container and drops the references to it and the fragment when the activity
        // is destroyed.
        contentsurveyFrameLayout.removeAllViews();
        contentsurveyFrameLayout = null;
        surveyFragment = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are only logged; nothing here acts on them.
        Log.d(TAG, "requestCode = " + requestCode + " , resultCode = " + resultCode + " , data = " + data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


}
