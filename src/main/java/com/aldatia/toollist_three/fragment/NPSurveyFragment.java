/*
 * Shows a looping banner carousel built from JSON passed in the fragment arguments, and sends each
 * banner tap to a browser dialog, an in-layout WebView or a pre-registration request. onCreate
 * reads the banner size, orientation and JSON, then registers the pre-login callback. onCreateView
 * builds the root RelativeLayout with the pager, arrow buttons and dot strip, then parses the
 * JSON. With two or more banners, the list gets a copy of the last banner in front and a copy of
 * the first behind, so swipes can wrap. A loading overlay added by progressbar() is removed by
 * whichever step finishes the work, and static clickable is set back to true when a tap's work
 * ends.
 */
package com.aldatia.toollist_three.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.aldatia.auth.util.NPGameInfo;
import com.aldatia.auth.util.NPGameLog;
import com.aldatia.auth.util.NPUtil;
import com.aldatia.authclient_three.LocalData;
import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.toollist_three.data.NPSurveyData;
import com.aldatia.toollist_three.tool.NPDialogFragment;
import com.aldatia.toollist_three.tool.NPSurveyImgAdapter;
import com.aldatia.toollist_three.tool.NPSurveyPagerAdapter;
import com.aldatia.toollist_three.tool.NPToolUtils;
import com.aldatia.toollist_three.tool.ToolListCommandType;
import com.aldatia.toollist_three.tool.ToolListHttpClient;
import com.aldatia.toollist_three.tool.ToolListHttpClient.OnPreLoginListener;
import com.aldatia.toollist_three.tool.ToolListHttpClient.OnSurveyBannerHttpListener;
import com.aldatia.toollist_three.view.NPPreRegistrationPage;
import com.aldatia.toollist_three.view.NPPreRegistrationPage.OnPreRegListener;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NPSurveyFragment extends Fragment {
	
	private static final String TAG = "ToollistBannerPage";
	/**
	 * Created once per view lifetime in processSurveyBannerJsonData and reused; onDestroyView
	 * clears it so the next view builds a fresh one over the new list.
	 */
	private NPSurveyPagerAdapter npSurveyPagerAdapter;
	private NPSurveyImgAdapter npSurveyImgAdapter;
	/**
	 * Created lazily with mAct by PreBind or createSurveyBannerHttpClient, so onAttach must have
	 * set mAct first. onDestroyView keeps it, so the pre-login listener stays registered.
	 */
	private ToolListHttpClient toollistHttpclient;
	private ViewPager viewPager = null;
	private Button previousBtn;
	private Button nextBtn;
	private RelativeLayout baseLoadingRelativeLayout = null;
	private ProgressBar progressBar = null;
	private ListView secondpartPiclv = null;
	private Activity mAct;
	private WebView mWebView;
	private String mPreAppID = "";
	/**
	 * Pager position last reported by onPageSelected. The handler, webviewcheck and the
	 * scroll-idle wrap read it; onDestroyView resets it to 0.
	 */
	private int currentItem = 0;
	/**
	 * Pager entries in display order after sorting by index; with N banners (N of at least 2) it
	 * holds N+2 entries, the wrap copies included.
	 */
	private List<NPSurveyData> npSurveyDataList = null;
	/**
	 * Shared by every instance because it is static; each path that finishes a tap's work sets it
	 * back to true.
	 */
	public static Boolean clickable = true;
	private LinearLayout dotLinearLayout = null;
	private LinearLayout divideLinearLayout = null;
	private RelativeLayout surveyFragmentLayout = null;
	private NPDialogFragment npDialogFragment = null;
	/**
	 * Raw banner size from the arguments, used for image view size and for dot size and spacing.
	 */
	private int bannerHeight, bannerWidth;
	/**
	 * Stay -1 until onCreate finds arguments; the arrow buttons are sized as the short side
	 * divided by 7.
	 */
	private int bannershortside = -1;
	private int bannerlongside = -1;
	/**
	 * 100 until the pre-login callback sets 1 for result code 1 or 0 for result code -103; passed
	 * on to createBindingView.
	 */
	private int bindsuccess = 100;
	/**
	 * Static, so the last pre-login JSON outlives this instance and is shared with others.
	 */
	private static String binddata = "";
	private NPPreRegistrationPage npPreRegistrationPage = null;
	private View preRegistrationView = null;
	/**
	 * Set to 2 here and again in onCreate; every UI branch in this class runs only when it is 2.
	 */
	private int BanPicUItype = 2;
	/**
	 * Count of real banners in the "Data" array. The arrow buttons treat pager positions 1 to
	 * bannerlength as the real pages.
	 */
	private int bannerlength = 0;
	private String weburl = "";
	private String listweburl = "";
	/**
	 * Static app id handed to PreEventListener for a single LinkType 2 banner.
	 */
	public  static String PreAppID ="";
	
	/**
	 * Raw JSON from the "bannerdata" argument; when null, initFragmentUI skips parsing and the
	 * loading overlay stays.
	 */
	private String bannerData = "";
	private int npToolListOrientation;
	
	/**
	 * True when exactly one banner arrived; webviewcheck then loads the URL it is given instead of
	 * the list entry at currentItem.
	 */
	private boolean isuniquebanner = false;

	/**
	 * Any message moves the pager to currentItem. The no-argument Handler binds to the Looper of
	 * the thread that creates the fragment.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			viewPager.setCurrentItem(currentItem);
		}
	};

	
	/**
	 * Called in this class for a single LinkType 2 banner, with code 0, "ok", type 2, the static
	 * PreAppID, the banner URL and a fixed time value.
	 */
	public interface OnPreEventListener {
		void onProcessDoneEvent(int resultCode, String resultMag,
								int bindableType, String appid, String link, long time);
	}
	public void setPreEventListener(OnPreEventListener listener) {
		PreEventListener = listener;
	}
	public OnPreEventListener PreEventListener = null;

	/**
	 * On API 23 and later the platform calls this overload, so mAct is set here.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			mAct =(Activity) context;
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Below API 23 only this overload is called. On newer levels the Context overload has
		// already set mAct, so this check keeps it from being assigned twice.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			mAct = activity;
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BanPicUItype = 2;
		Log.d("memotest ", "memo = "+NPPlayGameSDK.memo);
		// Without arguments the sizes stay 0, both sides stay -1 and bannerData stays null, so no
		// banners are parsed.
		if (getArguments() != null) {
			bannerWidth = getArguments().getInt("bannerWidth"); 
			bannerHeight = getArguments().getInt("bannerHeight");
			npToolListOrientation = getArguments().getInt("npToolListOrientation");
			bannerData = getArguments().getString("bannerdata");
			// Portrait treats width as the short side; any other value treats height as the
			// short side. Without arguments both sides stay -1.
			if(npToolListOrientation == Configuration.ORIENTATION_PORTRAIT)
			{
				bannershortside = bannerWidth;
				bannerlongside = bannerHeight;
			}
			else
			{
				bannershortside = bannerHeight;
				bannerlongside = bannerWidth;
			}
		}
		if(BanPicUItype==2) {
			// Registers the pre-login listener before any view exists, so a LinkType 4 tap always
			// finds a callback for its query.
			PreBind();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		NPGameLog.d(TAG, "BannerJson = "+bannerData);
		// Builds the whole layout and parses bannerData. surveyFragmentLayout is reused only if
		// onDestroyView has not cleared it.
		return initFragmentUI();
	}
	
	/**
	 * Registers a survey banner listener whose result code 1 feeds the returned JSON to
	 * processSurveyBannerJsonData; every other code is only logged.
	 */
	private void createSurveyBannerHttpClient(){
		if(toollistHttpclient==null){
			toollistHttpclient = new ToolListHttpClient(mAct);
		}
		
		toollistHttpclient.setSurveyBannerListener(new OnSurveyBannerHttpListener(){
			public void onEvent(int resultCode, String resultMfg, String JSONData, int type){
				switch(resultCode){
				case 1:
					processSurveyBannerJsonData(JSONData);
					break;
				default:
					Log.d(TAG,"callback code default");
					break;
				}
			}
		});
	}
	/**
	 * Handles the reply to queryPREDialogData sent by a LinkType 4 tap. Codes 1 and -103 store the
	 * JSON and open the pre-registration view, codes -1 and -2 show the server message as a toast,
	 * and other codes do nothing beyond removing the overlay.
	 */
	public void PreBind(){
		if(toollistHttpclient==null){
			toollistHttpclient = new ToolListHttpClient(mAct);
		}
		
		toollistHttpclient.setPreLoginListener(new OnPreLoginListener(){
			public void onEvent(int resultCode, String resultMfg, String JSONData, int type){
				// The LinkType 4 tap that sent this request is done, so banners take taps again.
				clickable = true;
				if(progressBar != null) 
				{
					// Removes both the bar and its container. Nulling progressBar lets later
					// progressBar != null checks see that no overlay is showing.
					surveyFragmentLayout.removeView(progressBar);
					surveyFragmentLayout.removeView(baseLoadingRelativeLayout);
					progressBar = null;
				}
				switch(resultCode){
				case 1:
					bindsuccess = 1;
					binddata = JSONData;
					if(BanPicUItype==2)
					{
						BanUione();
					}
					break;
				case -2:
					Toast.makeText(mAct,resultMfg, Toast.LENGTH_LONG).show();
					break;
				case -1:
					Toast.makeText(mAct,resultMfg, Toast.LENGTH_LONG).show();
					break;
				case -103:
					bindsuccess = 0;
					binddata = JSONData;
					if(BanPicUItype==2)
					{
						BanUione();
					}
					break;
				default:
					break;
				}

			}
		});
		
		
		
	}
	//===================================================================================
	//   解析 Banner 的 JSON 資料
	//===================================================================================
	private void processSurveyBannerJsonData(String JSONData){
		// Entries are appended, so the list must start empty for each parse; onDestroyView nulls
		// it between views.
		if(npSurveyDataList==null){
			npSurveyDataList = new ArrayList<NPSurveyData>();
		}
		// Any JSON error is logged and stops parsing, keeping entries added so far; the pager
		// setup after the catch still runs on that partial list.
		try{
			NPGameLog.d(TAG, "BannerJson = "+JSONData);
			JSONObject jBannerObject = new JSONObject(JSONData);
			// Re-parsing the string form accepts "Data" either as a nested array or as text
			// holding an array.
			JSONArray json_data = new JSONArray(jBannerObject.getString("Data"));
			bannerlength =json_data.length();
			// Two extra slots hold the wrap copies. With Data [A, B, C] and Sort 1, 2, 3, leng is
			// 5: i=0 adds a copy of C with index 0 and adds A, i=1 adds B, i=2 adds C, i=3 adds
			// nothing, and i=4 adds a copy of A with index 5. The sort then gives C', A, B, C, A'.
			int leng = json_data.length()+2;
			NPGameLog.d(TAG, "json_data.length = "+json_data.length());
			NPGameLog.d(TAG, "leng = "+leng);
			NPGameLog.d(TAG, "bannerlength = "+bannerlength);
			String LANGUAGE = NPUtil.getCurrentLocale(mAct);
			NPGameLog.d(TAG, "LANGUAGE = "+LANGUAGE);
			// With zero banners, the arrows are hidden, the list stays empty, and the background
			// may switch to an empty-state image.
			if(bannerlength>0)
			{
				nextBtn.setVisibility(View.VISIBLE);
				previousBtn.setVisibility(View.VISIBLE);
				// A single banner hides the arrows and adds no entry to npSurveyDataList in this
				// branch, so the pager and dot strip receive none.
				if(bannerlength==1)
				{
					nextBtn.setVisibility(View.GONE);
					previousBtn.setVisibility(View.GONE);
					isuniquebanner = true;
					JSONObject jUnique =new JSONObject(json_data.get(0).toString());
					Log.i(TAG,"JSON 0  = "+json_data.get(0).toString());
					NPSurveyData surveyUniqueData = new NPSurveyData();
					surveyUniqueData.setIndex(0);
					surveyUniqueData.setBannerUrl(jUnique.getString("PicUrl"));
					surveyUniqueData.setWebViewUrl(jUnique.getString("Url"));
					surveyUniqueData.setLinkType(jUnique.getInt("LinkType"));
					int BantypeUnique = jUnique.getInt("LinkType");
					
					String WeburlUnique = jUnique.getString("Url");
					Log.i(TAG, "BantypeUnique  = " + BantypeUnique);
					Log.i(TAG, "WeburlUnique  = " + WeburlUnique);
					// A lone LinkType 2 banner opens in the WebView at once. PreEventListener must
					// already be set, because it is dereferenced without a check.
					if(BantypeUnique==2)
					{
						Log.i(TAG, "Unique into 2 " );
						webviewcheck(WeburlUnique);
						PreEventListener.onProcessDoneEvent(0,"ok" , 2, PreAppID, WeburlUnique, 123456789L);
						
					}
				}
				else{
				
				isuniquebanner = false;
					for (int i = 0; i < leng ; i++) {
						NPGameLog.d(TAG, "i = "+ i);

						// The copy of the last banner gets index 0, so the sort puts it first,
						// ahead of real banners whose Sort is at least 1.
						if(i==0)
						{
							JSONObject jFirst =new JSONObject(json_data.get(json_data.length()-1).toString());
							NPSurveyData surveyFirstData = new NPSurveyData();
							surveyFirstData.setIndex(0); 
							surveyFirstData.setBannerUrl(jFirst.getString("PicUrl"));
							surveyFirstData.setWebViewUrl(jFirst.getString("Url"));
							surveyFirstData.setLinkType(jFirst.getInt("LinkType"));
							/** Data ImageView 初始化 **/
							ImageView pView = new ImageView(mAct); 
							if(BanPicUItype==2){
								pView.setLayoutParams(new LayoutParams(bannerWidth, bannerHeight));
							}

							surveyFirstData.setImageView(pView);
							/** Data 的 DotView 初始化 **/
							View view = new View(mAct);
							surveyFirstData.setDotView(view);

							npSurveyDataList.add(surveyFirstData); 

						}
						// Real banners keep their server Sort as index. Copies end up at both ends
						// only when every Sort lies between 1 and leng-1.
						if(i<leng-2)
						{
							JSONObject jData =new JSONObject(json_data.get(i).toString());

							NPSurveyData surveyData = new NPSurveyData();
							surveyData.setIndex(jData.getInt("Sort"));
							surveyData.setBannerUrl(jData.getString("PicUrl"));
							surveyData.setWebViewUrl(jData.getString("Url"));
							surveyData.setLinkType(jData.getInt("LinkType"));
							/** Data ImageView 初始化 **/
							ImageView pView = new ImageView(mAct); 
							if(BanPicUItype==2){
								pView.setLayoutParams(new LayoutParams(bannerWidth, bannerHeight));
							}

							surveyData.setImageView(pView);
							/** Data 的 DotView 初始化 **/
							View view = new View(mAct);
							surveyData.setDotView(view);

							npSurveyDataList.add(surveyData); 
						}
						if(i==leng-1)
						{
							// The last page copies the first banner; index leng sorts it after every
							// real banner whose Sort is below leng.
							JSONObject jLast =new JSONObject(json_data.get(0).toString());

							NPSurveyData surveyLastData = new NPSurveyData();
							surveyLastData.setIndex(leng);
							surveyLastData.setBannerUrl(jLast.getString("PicUrl"));
							surveyLastData.setWebViewUrl(jLast.getString("Url"));
							surveyLastData.setLinkType(jLast.getInt("LinkType"));
							/** Data ImageView 初始化 **/
							ImageView lView = new ImageView(mAct); 
							if(BanPicUItype==2){
								lView.setLayoutParams(new LayoutParams(bannerWidth, bannerHeight));
							}
							surveyLastData.setImageView(lView);
							/** Data 的 DotView 初始化 **/
							View view = new View(mAct);
							surveyLastData.setDotView(view);

							npSurveyDataList.add(surveyLastData); 
						}

						Log.d("abc", "npBannerDataList size = "+npSurveyDataList.size());
						Log.d("abc", "npBannerDataList BannerUrl = "+npSurveyDataList.get(i).getBannerUrl());
					}

				}

			}
			else
			{
				nextBtn.setVisibility(View.GONE);
				previousBtn.setVisibility(View.GONE);
				
				// The five locale checks pick the same two images, one for landscape and one for
				// portrait; any other locale keeps the "bg" background set in initFragmentUI.
				if(LANGUAGE.equals("zh_TW")) 
				{
					if(npToolListOrientation == Configuration.ORIENTATION_LANDSCAPE) 
					{
						surveyFragmentLayout.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "survey_empty"));
					} 
					
					else if(npToolListOrientation == Configuration.ORIENTATION_PORTRAIT) 
					{
						surveyFragmentLayout.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "survey_empty_por"));
					}
				}
				if(LANGUAGE.equals("ko_KR")) 
				{
					if(npToolListOrientation == Configuration.ORIENTATION_LANDSCAPE) 
					{
						surveyFragmentLayout.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "survey_empty"));
					} 
					
					else if(npToolListOrientation == Configuration.ORIENTATION_PORTRAIT) 
					{
						surveyFragmentLayout.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "survey_empty_por"));
					}
				}
				if(LANGUAGE.equals("ja_JP")) 
				{
					if(npToolListOrientation == Configuration.ORIENTATION_LANDSCAPE) 
					{
						surveyFragmentLayout.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "survey_empty"));
					} 
					
					else if(npToolListOrientation == Configuration.ORIENTATION_PORTRAIT) 
					{
						surveyFragmentLayout.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "survey_empty_por"));
					}
				}
				if(LANGUAGE.equals("en_US")) 
				{
					if(npToolListOrientation == Configuration.ORIENTATION_LANDSCAPE) 
					{
						surveyFragmentLayout.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "survey_empty"));
					} 
					
					else if(npToolListOrientation == Configuration.ORIENTATION_PORTRAIT) 
					{
						surveyFragmentLayout.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "survey_empty_por"));
					}
				}
				if(LANGUAGE.equals("zh_CN")) 
				{
					if(npToolListOrientation == Configuration.ORIENTATION_LANDSCAPE) 
					{
						surveyFragmentLayout.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "survey_empty"));
					} 
					
					else if(npToolListOrientation == Configuration.ORIENTATION_PORTRAIT) 
					{
						surveyFragmentLayout.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "survey_empty_por"));
					}
				}

			}
			// Ascending by index. Subtraction cannot overflow at these small Sort values and list
			// indices.
			Collections.sort(npSurveyDataList, new Comparator<NPSurveyData>() {
				@Override
				public int compare(NPSurveyData o1, NPSurveyData o2) {
					return o1.getIndex() - o2.getIndex(); // 得到兩者之間的差值值，如果大於0則交換位置
				}
			});

			
			
		}catch (Exception e) {
			Log.i("ToolClient", e.toString());
		}
		
		// 當前版面所需要的畫面 Adapter
		if(BanPicUItype==2)
		{
			if(npSurveyPagerAdapter == null) {
				npSurveyPagerAdapter = new NPSurveyPagerAdapter(mAct, npSurveyDataList);
				// Tap routing by banner type: 1 asks before opening an external browser, 2 opens
				// the in-layout WebView, 3 only re-enables taps, and 4 stores the app id and
				// queries pre-registration data, with the answer arriving in the PreBind listener.
				npSurveyPagerAdapter.setPreEventListener(new NPSurveyPagerAdapter.OnPreEventListener() {
					@Override
					public void onProcessDoneEvent(int resultCode, String resultMfg, int BannerType, String PreAppID, String Weburl, long time) {
						Log.d("listimgUrl", "PreAppID = "+PreAppID);
						switch(BannerType){
							// 前往網頁
							case 1 :
								// webcheck removes this overlay again right before it shows its
								// dialog.
								progressbar();
								webcheck(Weburl);
								break;

							case 2 :
								progressbar();
								// When there are several banners, webviewcheck loads the entry at
								// currentItem, not Weburl, so the tapped page must be the current
								// one.
								webviewcheck(Weburl);
								break;

							case 3 :
								clickable = true;
								break;

							case 4 :
								// Saved so BanUione can pass the app id to createBindingView when
								// the query answers.
								mPreAppID = PreAppID;
								progressbar();
								toollistHttpclient.queryPREDialogData(PreAppID);
								surveyFragmentLayout.removeView(dotLinearLayout);
								break;
						}
					}
				});
			}
			viewPager.setAdapter(npSurveyPagerAdapter);  
			viewPager.addOnPageChangeListener(onPageChangeListener);
			// Position 1 is the first real banner, because position 0 holds the copy of the last
			// one.
			viewPager.setCurrentItem(1);

			// One dot per list entry, copies included. Spacing is a fortieth and dot size a
			// sixty-fifth of bannerWidth in landscape or bannerHeight in portrait; a width of 1300
			// gives 32 px spacing and 20 px dots. Other orientation values keep default layout
			// params.
			for (int i = 0; i < npSurveyDataList.size(); i++) {
				
				RelativeLayout relay = new RelativeLayout(mAct);
				relay.setGravity(Gravity.CENTER);/// 中置
				if(npToolListOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					// 設定點點之間的間距
					relay.setLayoutParams(new LayoutParams(bannerWidth / 40, LayoutParams.MATCH_PARENT));
				} else if (npToolListOrientation == Configuration.ORIENTATION_PORTRAIT) {
					// 設定點點之間的間距
					relay.setLayoutParams(new LayoutParams(bannerHeight / 40, LayoutParams.MATCH_PARENT));
				}
				dotLinearLayout.addView(relay);

				View view = npSurveyDataList.get(i).getDotView();
				// 設定點點大小
				if(npToolListOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					view.setLayoutParams(new LayoutParams(bannerWidth / 65, bannerWidth / 65));
				} else if (npToolListOrientation == Configuration.ORIENTATION_PORTRAIT) {
					view.setLayoutParams(new LayoutParams(bannerHeight / 65, bannerHeight / 65));
				}
				// 設定第一個為黑點
				if (i == 0) {
					view.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "dot_black"));
				} else {
					view.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "dot_white"));
				}

				relay.addView(view);
				
			}
			
		}
		
		// Removes the overlay that initFragmentUI added before parsing started.
		if(progressBar != null) 
		{
			surveyFragmentLayout.removeView(progressBar);
			surveyFragmentLayout.removeView(baseLoadingRelativeLayout);
			progressBar = null;
		}
	}
	
	private void aldaTiaToollistApiConnection(ToolListCommandType apiType){
		// Passes -1 and an empty string as the remaining arguments of the request.
		toollistHttpclient.toolListHttpConnection(mAct, apiType, -1, "");
	}
	
	/**
	 * Order matters: the overlay goes on first, then the pager, arrows and dot strip, and only
	 * then is the JSON parsed, because parsing changes the arrows' visibility, fills the dot strip
	 * and sets the pager adapter.
	 */
	private View initFragmentUI() {
		if(surveyFragmentLayout == null){
			surveyFragmentLayout = new RelativeLayout(mAct);
		}
		surveyFragmentLayout.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "bg"));
		LayoutParams baseRelativeLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		surveyFragmentLayout.setLayoutParams(baseRelativeLayoutParam);
		progressbar();
		// ViewPager 輪播 UI
		if(BanPicUItype==2)
		{
			if(viewPager == null){
				viewPager = new ViewPager(mAct);
			}
			RelativeLayout.LayoutParams viewPagerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			viewPager.setLayoutParams(viewPagerParams);
			viewPager.setFocusable(true);
			surveyFragmentLayout.addView(viewPager);
			
			nextBtn = new Button(mAct);
			nextBtn.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "button_next_off"));
			// Integer division: a short side of 700 gives 100 px square arrows, while the unset
			// value -1 gives 0.
			LayoutParams nextBtnParams = new LayoutParams(bannershortside/7, bannershortside/7);
			nextBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
			nextBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			nextBtn.setLayoutParams(nextBtnParams);
			// Returns false so the click listener still runs after the pressed and released images
			// are swapped.
			nextBtn.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						nextBtn.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "button_next_on"));
					}else if (event.getAction() == MotionEvent.ACTION_UP){
						nextBtn.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "button_next_off"));
					}
					return false;
				}
			});
			nextBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Real pages are 1 to bannerlength. With 3 banners, position 3 and the front
					// copy at 0 both go to 1, and positions 1 and 2 step forward by one without
					// animation.
					if(viewPager.getCurrentItem() == bannerlength){
						
						viewPager.setCurrentItem(1, false);
					
					}else if(viewPager.getCurrentItem() == 0){
						
						viewPager.setCurrentItem(1, false);
						
					}else{
						viewPager.setCurrentItem(getItem(+1), false);
						
					}
					
					Log.i(TAG, "getCurrentItem = "+viewPager.getCurrentItem());
				}
			});
			surveyFragmentLayout.addView(nextBtn);
			
			previousBtn = new Button(mAct);
			previousBtn.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "button_pre_off"));
			LayoutParams previousBtnParams = new LayoutParams(bannershortside/7, bannershortside/7);
			previousBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
			previousBtnParams.addRule(RelativeLayout.ALIGN_LEFT);
			previousBtn.setLayoutParams(previousBtnParams);
			previousBtn.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						previousBtn.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "button_pre_on"));
					}else if (event.getAction() == MotionEvent.ACTION_UP){
						previousBtn.setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "button_pre_off"));
					}
					return false;
				}
			});
			previousBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
				// With 3 banners, both the front copy at 0 and the last real page at 3 go to 2;
				// from 1 or 2 the pager steps back by one, so position 1 moves onto the front copy
				// at 0.
				if(viewPager.getCurrentItem() == 0){
						
						viewPager.setCurrentItem(bannerlength-1, false);
							
					}else if(viewPager.getCurrentItem() == bannerlength){
						
						viewPager.setCurrentItem(bannerlength-1, false);
						
					}else{
						viewPager.setCurrentItem(getItem(-1), false);							
					}
				
					Log.i(TAG, "getCurrentItem = "+viewPager.getCurrentItem()+ "bannerlength = "+bannerlength);
				}
			});
			surveyFragmentLayout.addView(previousBtn);
			
			// 做出輪播時下面的圖標
			dotLinearLayout = new LinearLayout(mAct);
			LayoutParams dotLinearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			dotLinearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			dotLinearLayout.setLayoutParams(dotLinearLayoutParams);
			dotLinearLayout.setOrientation(LinearLayout.HORIZONTAL);// 水平
			dotLinearLayout.setGravity(Gravity.CENTER);// 中置
			dotLinearLayout.setPadding(5, 5, 5, 25);// 這是左、上、有、下的邊距
			dotLinearLayout.setVisibility(View.GONE);// 隱藏
			surveyFragmentLayout.addView(dotLinearLayout);
			// A missing "bannerdata" argument skips parsing, so the overlay from progressbar()
			// stays on screen.
			if(bannerData != null){
				processSurveyBannerJsonData(bannerData);// process Data 
			}

		}
	
		// A rebuilt view always starts with taps enabled, whatever state a previous instance left
		// behind.
		clickable = true;
		return surveyFragmentLayout; 		
	}
	
	// Banner UI 一號 ： 並且是從 Banner 進入預先註冊的介面
	public void BanUione(){
		// Swaps the pager for the pre-registration view; result code 0 from that page removes the
		// view again and puts the pager back under the arrows.
		npPreRegistrationPage = new NPPreRegistrationPage(mAct,
				npToolListOrientation, 
				bannershortside, 
				bannerlongside,
				NPGameInfo.toollistPreListener,
				new OnPreRegListener() {
					public void onEvent(int resultCode, String resultMfg)
					{
						switch (resultCode) {
						case 0:
							surveyFragmentLayout.removeView(preRegistrationView);
							surveyFragmentLayout.addView(viewPager, 0);
							break;
						}
					}
				});
		// bindsuccess and binddata come from the pre-login reply, and mPreAppID from the LinkType
		// 4 tap that sent the query.
		preRegistrationView = npPreRegistrationPage.createBindingView(bindsuccess, binddata, mPreAppID);
		surveyFragmentLayout.removeView(viewPager);
		surveyFragmentLayout.removeView(divideLinearLayout);
		surveyFragmentLayout.addView(preRegistrationView);

	}
	// Banner UI 二號 ： 以預先註冊介面取代圖片列表
	public void BanUitwothr(){
		// Same setup as BanUione, but it replaces the picture list instead of the pager. Result
		// code 0 only removes the pre-registration view and puts nothing back in its place.
		npPreRegistrationPage = new NPPreRegistrationPage(mAct,
				npToolListOrientation, 
				bannershortside, 
				bannerlongside,
				NPGameInfo.toollistPreListener,
				new OnPreRegListener() {
					public void onEvent(int resultCode, String resultMfg)
					{
						switch (resultCode) {
						case 0:
							surveyFragmentLayout.removeView(preRegistrationView);
							break;
						}
					}
				});
		preRegistrationView = npPreRegistrationPage.createBindingView(bindsuccess, binddata, mPreAppID);
		surveyFragmentLayout.removeView(secondpartPiclv);
		surveyFragmentLayout.removeView(divideLinearLayout);
		surveyFragmentLayout.addView(preRegistrationView);
		
	}

    // Banner UI 外部網站： 單純進入外部瀏覽器
    public void webcheck(final String weburl) {
        // The overlay is cleared before the dialog opens, so it does not stay up while the user
        // decides.
        if(progressBar != null) {
            surveyFragmentLayout.removeView(progressBar);
            surveyFragmentLayout.removeView(baseLoadingRelativeLayout);
            progressBar = null;
        }

        final NPDialogFragment npDialogFragment = new NPDialogFragment();


        Bundle bundle = new Bundle();
        bundle.putString("content", NPToolUtils.getStringFromXml(mAct, "to_browser_dialog_content"));
        bundle.putString("leftbtn", NPToolUtils.getStringFromXml(mAct, "to_browser_btn_1"));
        bundle.putString("rightbtn", NPToolUtils.getStringFromXml(mAct, "to_browser_btn_2"));
        npDialogFragment.setArguments(bundle);
        // Not cancelable, so one of the two buttons always runs and sets clickable back to true.
        npDialogFragment.setCancelable(false);
        npDialogFragment.setNegativeButtonListener(new NPDialogFragment.onNegativeButtonListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clickable = true;
                npDialogFragment.dismiss();
            }
        });
        npDialogFragment.setPositiveButtonListener(new NPDialogFragment.onPositiveButtonListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url =weburl;
                if (!weburl.contains("http")){
                    url="http://"+weburl;
                }
                clickable = true;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                npDialogFragment.dismiss();

            }
        });
        npDialogFragment.show(mAct.getFragmentManager(), "TAG");
    }
	
	/**
	 * Reuses one WebView and adds it on top of the pager. refreshPage must remove it and clear
	 * mWebView before the next call, because adding a view that already has a parent throws.
	 */
	private void webviewcheck(final String weburl) {
		if (mWebView == null) {
			mWebView =new WebView(mAct);
		}

		// 判斷是否為 Android 7.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			// On API 24 and later, the tool list language is applied again after the WebView has
			// been created.
			NPToolUtils.settingToolListLanguage(mAct);

		}
		// A fresh id lets refreshPage find the view with findViewById before removing it.
		mWebView.setId(WebView.generateViewId());
		LayoutParams webViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(webViewParam);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setAllowContentAccess(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		// 允許跳出新視窗
		mWebView.getSettings().setSupportMultipleWindows(true);

		mWebView.requestFocus();
		mWebView.setWebViewClient(webViewClient);
		mWebView.setWebChromeClient(webChromeClient);
		if(BanPicUItype==2)
		{   
			// A lone banner uses the URL passed in; otherwise the entry at currentItem is loaded,
			// which matches the tapped page when the tap came from the current page.
			if(isuniquebanner){
				mWebView.loadUrl(weburl);
			}else {
				mWebView.loadUrl(npSurveyDataList.get(currentItem).getWebViewUrl());
			}
		}

		surveyFragmentLayout.addView(mWebView);
		if(progressBar != null) 
		{
			surveyFragmentLayout.removeView(progressBar);
			surveyFragmentLayout.removeView(baseLoadingRelativeLayout);
			progressBar = null;
		}

	}

/**
 * Each call adds baseLoadingRelativeLayout to the layout; callers must remove it (the progressBar
 * != null blocks) before calling again, or addView throws because it already has a parent.
 */
public void progressbar(){
	// The bar and its container are created once and reused across calls until a removal path
	// nulls progressBar.
	if(progressBar == null) {
		progressBar = new ProgressBar(mAct);
	}
	if(baseLoadingRelativeLayout == null) {
		baseLoadingRelativeLayout = new RelativeLayout(mAct);
	}
	LinearLayout.LayoutParams baseLoadingRelativeLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	baseLoadingRelativeLayoutParam.weight = 1;
	baseLoadingRelativeLayout.setLayoutParams(baseLoadingRelativeLayoutParam);
	surveyFragmentLayout.addView(baseLoadingRelativeLayout);
	// 進度條
	if(progressBar == null) {
		progressBar = new ProgressBar(mAct);
	}
	// Gets a fresh generated id each time it is added.
	progressBar.setId(ProgressBar.generateViewId());
	RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	progressBar.setLayoutParams(progressParams);
	progressBar.setIndeterminateDrawable(getResources().getDrawable(NPToolUtils.getIDFromDrawable(mAct, "toollsit_progress_round")));
	baseLoadingRelativeLayout.addView(progressBar);
}
	/**
	 * Both overloads work the same way: URLs that isNeedToOpenApp handles outside are consumed,
	 * and all others load in the same view, so links never leave this WebView.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(isNeedToOpenApp(url))
					return true;
				
				view.loadUrl(url);
				return true;
			}
			
			@TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

				String url = null;
				// The framework calls this overload only on API 24 and later, where
				// WebResourceRequest.getUrl is available.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					url = request.getUrl().toString();
				}else {
					url = request.toString();
				}
				if(isNeedToOpenApp(url))
					return true;

				view.loadUrl(url);
                return true;
            }
		};
		
	private WebChromeClient webChromeClient = new WebChromeClient() {
			
			// Shows the alert text in a dialog and confirms at once, so the page's script carries
			// on without waiting for the dialog to close.
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Log.d(TAG, message);
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
						view.getContext());
				alertBuilder.setMessage(message).setCancelable(true).show();
				result.confirm();
				return true;
			}
			
			
			  // The child WebView is created with default settings and no clients set, and it is
			  // placed full over the fragment layout. Returning true tells the page that a window
			  // was created.
			  @Override
	            public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
	                // 创建一个新的WebView,也就是创建出来的新窗口
	                WebView childView = new WebView(getActivity());
	                // 把新窗口添加到当前的视图中
					surveyFragmentLayout.addView(childView);
	                // 将新窗口的引用通过消息发送给原来的WebView.也就是通过WebView来关联两个窗口
	                WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
	                webViewTransport.setWebView(childView);
	                // 发送消息到目标window
	                resultMsg.sendToTarget();

	                return true;
	            }
		};
	/**
	 * Returns 1 when CID appears in the stored JSON array of bindings, 0 when nothing is stored or
	 * CID is absent, and -1 when the stored text is not a JSON array. The presence check reads
	 * with false and the array read uses true.
	 */
	private int isChannelBinding(String CID) {
		String CIDBinding = "";
		JSONArray data = null;

		if (LocalData.getBindingChannel(mAct,false).compareTo("") != 0
				&& LocalData.getBindingChannel(mAct,false).length() != 0) 
		{
			CIDBinding = LocalData.getBindingChannel(mAct,true);
			try {
				data = new JSONArray(CIDBinding);
				
				for (int i = 0; i < data.length(); i++) {

					if (data.getString(i).compareTo(CID) == 0) 
					{
						return 1;
					}
				}
			} catch (Exception e) {
				return -1;
			}

		} 
		else 
		{
			return 0;
		}
		return 0;
		
	}
	private int getItem(int i) {
		// Offset from the current pager position; the arrow handlers pass +1 or -1.
		return viewPager.getCurrentItem() + i;
    }
	private OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
				// Stored for the handler, for webviewcheck and for the idle wrap below.
				currentItem = position;
			// Exactly one dot turns black, the one at the selected position, copies included.
			for (int i = 0; i < npSurveyDataList.size(); i++) {
				if (i == position) {
					npSurveyDataList.get(position).getDotView().setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "dot_black"));
				} else {
					npSurveyDataList.get(i).getDotView().setBackgroundResource(NPToolUtils.getIDFromDrawable(mAct, "dot_white"));
				}
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {

			// 輪播頭尾的複製頁面，靜止時跳回另一端
			if(state == ViewPager.SCROLL_STATE_IDLE){
				// With 5 entries (C', A, B, C, A'), resting on 0 jumps to 3, the real C, and
				// resting on 4 jumps to 1, the real A.
				if(currentItem == 0){
					viewPager.setCurrentItem(npSurveyDataList.size()-2, false);
				}else if(currentItem == npSurveyDataList.size()-1){
					viewPager.setCurrentItem(1, false);
				}
			}

		}
	};
	
	
	public void refreshPage() {
		// Only the bar is removed here, and only its reference is cleared;
		// baseLoadingRelativeLayout keeps its reference.
		if(progressBar != null)
		{
			surveyFragmentLayout.removeView(progressBar);
			progressBar = null;
		}
		
		// With no WebView open, the rest is skipped and clickable keeps its current value.
		if(mWebView == null)
		{
			return;
		}
		
		
		if (surveyFragmentLayout.findViewById(mWebView.getId()) != null) 
		{
			surveyFragmentLayout.removeView(mWebView);
		}
		
		 try {         
	            // Calls the public WebView.onPause through reflection; any failure is only logged,
	            // and the reference is dropped either way.
	            Class.forName("android.webkit.WebView")
	            .getMethod("onPause", (Class[]) null)
	            .invoke(mWebView, (Object[]) null); 
	 
	        } catch(Exception e) {
	        	 Log.i(TAG,e.toString());
	        }
		// The next webviewcheck creates a new WebView instead of re-adding this one.
		mWebView = null;
		clickable = true;
		
	}
	@Override
	public void onDestroyView() {

		super.onDestroyView();
		// Detaches every child before the references are dropped. The static clickable, binddata
		// and PreAppID and the HTTP client survive into the next view.
		surveyFragmentLayout.removeAllViews();
		currentItem = 0; 
		npPreRegistrationPage = null;
		surveyFragmentLayout = null;
		baseLoadingRelativeLayout = null;
		mWebView = null;
		viewPager = null;
		weburl = null;
		listweburl = null;
		npSurveyPagerAdapter = null;
		npSurveyImgAdapter = null;
		progressBar = null;
		npSurveyDataList = null;
		dotLinearLayout = null;
		divideLinearLayout = null;
		secondpartPiclv = null;
		preRegistrationView = null;
	}
	/**
	 * Returns true when the URL was handled outside the WebView, and false to let the WebView load
	 * it. A URL that is not a valid intent URI returns false straight away.
	 */
	private boolean isNeedToOpenApp(String url) {
		NPGameLog.d(TAG, "DraftWebViewClient : shouldOverrideUrlLoading  url = " + url);
		try {
			Intent intent = null;
			try {
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				
				NPGameLog.d(TAG, "intent.getScheme = " + intent.getScheme());
				NPGameLog.d(TAG, "intent.getDataString = " + intent.getDataString());
				
			} catch (URISyntaxException ex) {
				NPGameLog.d(TAG, "Bad URI " + url + ":" + ex.getMessage());
				return false;
			}
			
			// For "intent" URLs, the browsable category is added and the component and selector
			// are cleared before launch. If no activity matches, the store page for the intent's
			// package opens, provided the package is set.
			if (url.startsWith("intent")) {
				try {
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					if (intent != null) {
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						mAct.startActivity(intent);
					}
				} catch (URISyntaxException ex) {
					ex.printStackTrace();
				} catch (ActivityNotFoundException e) {
					String packageName =intent.getPackage();
					NPGameLog.d(TAG, "intent.getPackage = " + packageName);
					if(packageName != null && !packageName.equals(""))
						mAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				}
				
				return true;
			} else if(url.startsWith("https://play.google.com/store/apps/details?id=") ||
					  url.startsWith("market://details?id=")){
				
				String packageName =Uri.parse(url).getQueryParameter("id");
				
				if(packageName != null && !packageName.equals(""))
					mAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				
				return true;	
			}
			
			
		} catch (ActivityNotFoundException e) {
			// A failed market launch lands here and the method returns false, so the WebView then
			// loads the URL itself.
			NPGameLog.d(TAG, "error ====> " + e.getMessage());
			e.printStackTrace();
		}
		
		return false;
		
	}
	

}
