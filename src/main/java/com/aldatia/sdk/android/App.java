package com.aldatia.sdk.android;

import android.app.Application;
import android.util.Log;

import com.aldatia.authclient_three.NPPlayGameSDK;
import com.aldatia.niceplayevent.AldaTiaAdjustHelp;

/**
 * Application subclass that initialises the SDKs once per process. It stores itself in a static
 * field, so getIntance returns null until onCreate has run.
 */
public class App extends Application {

	public static final String TAG = "AldaTiaUnitySDK";

	public static App instace;

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "Application onCreate()");
		instace = this;
		NPPlayGameSDK.setSSL(true);

		// 取得NicePlay設定的遊戲名稱
		int appNameResId = getResources().getIdentifier("aldatia_app_name",
				"string", getPackageName());

		// getIdentifier returns 0 for a missing name, and getString(0) then throws, so
		// aldatia_app_name, aldatia_app_id, AdjustToken and TraceToken must all exist as string
		// resources.
		String aldaTiaAppName = getResources().getString(appNameResId);

		// 取得NicePlay設定的遊戲 APP ID
		int appIdResId = getResources().getIdentifier("aldatia_app_id",
				"string", getPackageName());

		String aldaTiaAppName_id = getResources().getString(appIdResId);
		
		// 取得NicePlay Adjust設定的 Adjust token		
		int adjustTokenResId = getResources().getIdentifier("AdjustToken",
				"string", getPackageName());

		String adjustToken = getResources().getString(adjustTokenResId);

		// 取得NicePlay Adjust設定的 Trace token		
		int traceTokenResId = getResources().getIdentifier("TraceToken",
				"string", getPackageName());

		String traceToken = getResources().getString(traceTokenResId);
				
		AldaTiaAdjustHelp help=new AldaTiaAdjustHelp();
		
		if(traceToken.isEmpty()){
			//adjust沒有設定Trace token，傳入空字串	
			help.initAdjustSDK(this,adjustToken,"",aldaTiaAppName,aldaTiaAppName_id);
			
		}else{
			help.initAdjustSDK(this,adjustToken,traceToken,aldaTiaAppName,aldaTiaAppName_id);			
		}
		
		NPPlayGameSDK.getInstance().initPlayGameServices(this, aldaTiaAppName,
				aldaTiaAppName_id,"base64",0,5,true);
	}

	public static App getIntance() {
		return instace;
	}

}
