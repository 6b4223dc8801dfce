/*
 * Installs itself as the process's default uncaught-exception handler while remembering the
 * previous one. On a crash it posts a report to the server, then passes the exception on to that
 * previous handler. initCrashHandler must run first, because the report thread uses both the
 * context and the chained handler it stores. The report combines device, user and network data
 * with the stack text of the exception and each of its causes.
 */
package com.fenrotec.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fenrotec.QGManager;
import com.fenrotec.constant.Constant;
import com.fenrotec.manager.DataManager;
import com.fenrotec.net.HttpRequest;
import com.fenrotec.net.QGParameter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class QGCrashHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "quickgame_crash";
	/**
	 * The handler in place before initCrashHandler ran; every crash is forwarded to it after
	 * reporting, so the usual crash behaviour still happens.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private static QGCrashHandler instance;

	private Context mContext;
	private Map<String, String> infos = new HashMap<String, String>();

	private QGCrashHandler() {
	}

	public static QGCrashHandler getInstance() {
		if (instance == null) {
			instance = new QGCrashHandler();
		}
		return instance;
	}

	public void initCrashHandler(Context context) {
		mContext = context;
		// Saved before the default is replaced, so the chain keeps the earlier handler rather than
		// pointing back at this one.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable ex) {
		Log.e(TAG, "uncaughtException ex :" + ex.getMessage());
		if (ex != null) {
			// Reporting and forwarding run on a new thread, and the forward to the previous
			// handler happens only after postCrash returns.
			new Thread(new Runnable() {
				@Override
				public void run() {
					postCrash(mContext, ex);

					mDefaultHandler.uncaughtException(thread, ex);
				}
			}).start();
		}
	}

	/**
	 * Writes the exception and then each cause in turn into one string; the standard printout
	 * already includes cause sections, so cause frames can appear more than once.
	 */
	public String getCrashString(Throwable ex) throws IOException {
		final Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		return result.toString();
	}

	public void postCrash(Context applicationContext, Throwable error) {
		try {
			Log.e(TAG, "start post ex ");
			// Traces longer than 3000 characters are cut to their first 2998; for example, a
			// 4500-character trace is sent as characters 0–2997, while one of exactly 3000
			// characters is sent whole.
			String crashTrace = getCrashString(error).length() > 3000 ? getCrashString(error).substring(0, 2998) : getCrashString(error);
			HttpRequest<String> request = new HttpRequest<String>() {

				@Override
				public void onSuccess(String data) {
					Log.d(TAG, " post cancle status: " + data);
				}

				@Override
				public void onFailed(int errorCode, String msg) {
					Log.e(TAG, "post failed message: " + msg);
				}
			};
			String parameter = new QGParameter(applicationContext)
					.addParameter("sdkVersion", 586)
					.addParameter("gameVersion", Constant.VERSION_CODE)
					.addParameter("uid", QGManager.getUID())
					.addParameter("netType", QGSdkUtils.getNetworkType(mContext))
					.addParameter("device_id", QGSdkUtils.getDeviceID(mContext))
					.addParameter("deviceName", Build.MODEL)
					.addParameter("osVersion", Build.VERSION.SDK_INT)
					.addParameter("crashName", error.getMessage())
					.addParameter("crashTarce", crashTrace).create();
			// Parameters, the POST method and the URL are all set on the request before it is
			// handed to DataManager.
			request.addParameter(parameter).post();
			request.setUrl(Constant.HOST + "/v1/system/crashReport");
			DataManager.getInstance().requestHttp(request);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, " post exed: " + e.toString());
		}

	}
}
