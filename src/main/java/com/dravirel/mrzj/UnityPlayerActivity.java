/*
 * Runs the game's player in a full-screen activity, hands it to an SDK delegate, and opens a photo
 * viewer when the game sends a JSON message. onCreate hides the title, applies immersive full
 * screen with short-edge cutout layout, then schedules repeated re-applications through
 * doFullScreen. Focus changes reapply full screen without touching the cutout mode.
 * GameCallIntoCustom reads the "module" and "func" fields and, for module "PhonePhoto", copies the
 * image fields into extras and starts PhotoView through safedkStartActivity.
 */
package com.dravirel.mrzj;

import Common.EngineActivity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.safedk.android.utils.Logger;

import org.json.JSONObject;

public class UnityPlayerActivity extends EngineActivity {
	// Setup activity layout
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this call comes ahead of
		// super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBX_8888);
		makeWindowFullScreen(true);
		// Starting from 0, re-applies full screen six times (tries 0 through 5), 300 ms apart, so
		// the last run comes about 1800 ms after creation.
		doFullScreen(0);
		this.savedInstanceState = savedInstanceState;
		// The delegate is initialised with the activity and bundle before it is given the player.
		mSdkDelegate = new SDKDelegate();
		mSdkDelegate.Init(this, savedInstanceState);
		mSdkDelegate.initUnityPlayer(mUnityPlayer);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void GameCallIntoCustom(String message) {
		try {
			// A malformed message or any missing key throws a JSONException, which is caught and
			// logged below, so no activity starts.
			JSONObject jobj = new JSONObject(message);
			String module = jobj.getString("module");
			String func = jobj.getString("func");
			// Messages for any other module are parsed and then ignored.
			if(module.equals("PhonePhoto")) {
				String imagePath = jobj.getString("imagePath");
				String imageName = jobj.getString("imageName");
				String imageWidth = jobj.getString("imageWidth");
				String imageHeight = jobj.getString("imageHeight");
				// Width and height travel as strings, and "type" carries the func value.
				Intent photoIntent = new Intent(getApplicationContext(), PhotoView.class);
				photoIntent.putExtra("type", func);
				photoIntent.putExtra("imagePath", imagePath);
				photoIntent.putExtra("imageName", imageName);
				photoIntent.putExtra("imageWidth", imageWidth);
				photoIntent.putExtra("imageHeight", imageHeight);
				safedkStartActivity(this, photoIntent);
			}
		} catch (Exception e) {
			Log.e("GameCallIntoCustom",  e.toString());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Passing false reapplies only the full-screen flags and leaves the cutout mode set during
		// creation as it is.
		makeWindowFullScreen(false);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	// Re-applies full screen a few times, 300 ms apart
	private void doFullScreen(final int tryNum) {
		// Try 6 ends the chain, because each run schedules the next try.
		if (tryNum > 5)
			return;
		Log.i("SDKDelegate", "~~~tryNum=" + tryNum);
		// The handler binds to the calling thread's looper, so each run is posted back to the
		// thread that started the chain.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				makeWindowFullScreen(true);
				doFullScreen(tryNum + 1);
			}
		}, 300);
	}
	
	private void makeWindowFullScreen(boolean UseNotch) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// The cutout mode field exists only from API 28 onward, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && UseNotch) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}
	}

	public static void safedkStartActivity(UnityPlayerActivity activity,
			Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/dravirel/mrzj/UnityPlayerActivity;->startActivity(Landroid/content/Intent;)V");
		// A null intent is ignored without starting anything.
		if (intent == null)
			return;
		activity.startActivity(intent);
	}

	public Bundle savedInstanceState;
}
