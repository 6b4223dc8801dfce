/*
 * Static helpers for the SDK: a bitmap snapshot of a view, a JSON merge, string storage in one
 * private SharedPreferences file, and IP address discovery. getIp takes a local address from the
 * connected mobile or Wi-Fi network. When that address is unusable, it falls back to getNetIp,
 * which downloads a public web page and takes the first IPv4 address in it; both report through
 * IHttpListener.response. The three storage methods share the file named by SharedPreferencesTAG,
 * so getCookieInfo sees what the other two wrote.
 */
package com.dravirel.channel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sdk内部
 */
public class SdkUtils {
	private static final String TAG = "SDKDelegate";
	/**
	 * Preferences file used by setCookieInfo, getCookieInfo and cleanCookieInfo; ShushuAnalytics
	 * keeps its TA_REPORT flag here.
	 */
	private static String SharedPreferencesTAG = "SYSDKINFO";

	public static final int MSG_TOASTMAKE = 10;
	public static final int MSG_SHOWLOADING = 11;
	public static final int MSG_HIDELOADING = 12;
	public static final int MSG_LOGINFINISH = 13;
	public static final int MSG_LEFTTIME = 14;
	public static final int MSG_REGISTFINISH = 15;
	public static final int MSG_GETVCODEFINISH = 16;
	public static final int MSG_SETPWFINISH = 17;
	public static final int MSG_RETPWFINISH = 18;
	public static final int MSG_BINDWFINISH = 18;
	public static final int MSG_REALNAMEFINISH = 19;

    /**
     * Snapshots a view through its drawing cache. It clears focus and the pressed state, which it
     * does not restore, and puts the cache flag and cache background back on both return paths. It
     * returns a copy made with Bitmap.createBitmap, so the result outlives destroyDrawingCache, or
     * null when the view produces no cache.
     */
    public static Bitmap getViewBitmap(View view) {
        view.clearFocus();
        view.setPressed(false);
        // 通过绘制缓存生成view的bitmap
        boolean willNotCache = view.willNotCacheDrawing();
        view.setWillNotCacheDrawing(false);
        int color = view.getDrawingCacheBackgroundColor();
        // A transparent cache background leaves unpainted areas transparent in the bitmap. A cache
        // built with another color is discarded so that buildDrawingCache redraws it.
        view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        if (color != Color.TRANSPARENT) {
            view.destroyDrawingCache();
        }
        view.buildDrawingCache();
        Bitmap cacheBitmap = view.getDrawingCache();
        if (cacheBitmap == null) {
            view.setWillNotCacheDrawing(willNotCache);
            view.setDrawingCacheBackgroundColor(color);
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        view.destroyDrawingCache();
        view.setWillNotCacheDrawing(willNotCache);
        view.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }

	public SdkUtils() {
	}

	/**
	 * Copies every key of jsonObject2 into jsonObject1 and returns jsonObject1 itself, now
	 * modified. Values pass through optString, so merging {"a":1} stores "a":"1"; a key present in
	 * both objects takes jsonObject2's value.
	 */
	public static JSONObject combineJSONObject(JSONObject jsonObject1, JSONObject jsonObject2) throws JSONException {
		Iterator<String> it = jsonObject2.keys();
		while (it.hasNext()) {
			String key = it.next();
			jsonObject1.put(key, jsonObject2.optString(key));
		}
		return jsonObject1;
	}

	/**
	 * commit writes synchronously on the calling thread.
	 */
	public static void setCookieInfo(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(SharedPreferencesTAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(key, value);
		edit.commit();
	}

	/**
	 * Returns "" when the key is absent, so callers never receive null.
	 */
	public static String getCookieInfo(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(SharedPreferencesTAG, Context.MODE_PRIVATE);
		String result = sp.getString(key, "");
		if (result != null && !result.equals("")) {
			return result;
		} else {
			return "";
		}
	}

	/**
	 * A null or empty key wipes every entry in the file. Any other key is overwritten with ""
	 * rather than removed, which getCookieInfo reads the same as absent.
	 */
	public static void cleanCookieInfo(Context context, String key) {
		if (key == null || key.equals("")) {
			SharedPreferences sp = context.getSharedPreferences(SharedPreferencesTAG, Context.MODE_PRIVATE);
			sp.edit().clear().commit();
		} else {
			String value = getCookieInfo(context, key);
			if (value != null && !value.equals("")) {
				setCookieInfo(context, key, "");
			}
		}

	}

	/**
	 * Returns the first non-loopback address whose text parses as IPv4, scanning interfaces and
	 * their addresses in enumeration order. It returns null when nothing matches or when listing
	 * the interfaces throws SocketException.
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			// 遍历所用的网络接口
			while (en.hasMoreElements()) {
				NetworkInterface nif = en.nextElement();
				// 得到每一个网络接口绑定的 所有 ip
				Enumeration<InetAddress> inet = nif.getInetAddresses();
				// 遍历每一个接口绑定的 所有 ip
				while (inet.hasMoreElements()) {
					InetAddress ip = inet.nextElement();
					if (!ip.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ip.getHostAddress())) {
						return ip.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.e("localip", e.toString());
		}
		return null;
	}

	public static String intToIp(int i) {
		StringBuilder ip = new StringBuilder();
		// 先把整型进行与运算，之后把数据转换成字符串，在动态添加 点分十进制的ip地址
		ip.append(i & 0xFF).append(".") // 将获取的整型的最低八位进行与运算，之后转换成字符串，添加 .
				.append(((i >> 8) & 0xFF)).append(".")// 向右移动八位，之后进行与运算，转换成字符串，添加 .
				.append(((i >> 16) & 0xFF)).append(".")// 向右移动16位，之后进行与运算，转换成字符串，添加 .
				.append(((i >> 24) & 0xFF));// 向右移动24位，之后进行与运算，转换成字符串
		return ip.toString();
	}

	// 通过WebService获得外网ip地址
	public static void getNetIp(IHttpListener httpListener) {
		// Does blocking network I/O on the calling thread, so it must run off the main thread, as
		// getIp arranges. The listener gets the first IPv4 address found, or "" on a non-200
		// status, no match or an I/O exception; fail is not called here.
		String res = "";
		String webUrl = "http://pv.sohu.com/cityjson?ie=utf-8";

		URL url;
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			url = new URL(webUrl);
			connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				in = connection.getInputStream();

				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				res = sb.toString();
				// Matches four dot-separated numbers, each from 0 to 255. m.find takes the first
				// such run anywhere in the body.
				String ipstr = "((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))";
				Pattern p = Pattern.compile(ipstr);
				Matcher m = p.matcher(res);
				String strip = "";
				if (m.find()) {
					strip = m.group();
				}
				res = strip;
			} else {
				res = "";
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the stream and the connection even after a failure; errors while closing are
			// only printed.
			try {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.i(TAG, "外网ip=" + res);

		if (httpListener != null) {
			httpListener.response(res);
		}
	}

	/**
	 * Mobile is checked before Wi-Fi. With neither connected, localIp stays "" and the public
	 * lookup is used. The listener runs on the caller's thread when a local address is used, and
	 * on a new thread otherwise.
	 */
	public static void getIp(final Activity context, final IHttpListener httpListener) {
		String localIp = "";
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mMobilenetworkInfo = connMgr
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo mWifinetworkInfo = connMgr
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mMobilenetworkInfo != null && mMobilenetworkInfo.isConnected()) {
            localIp = getLocalIpAddress();
        } else if (mWifinetworkInfo != null && mWifinetworkInfo.isConnected()) {
            // The Wi-Fi address arrives as a packed int, which intToIp decodes.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            localIp = intToIp(ipAddress);
        }
		// Sends the request to the public lookup when the local address is null (getLocalIpAddress
		// can return it), empty, or contains "192.168.".
		if (localIp == null || localIp.equals("") || localIp.contains("192.168.")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Gives the thread a Looper for callback code that needs one. loop() runs what
					// the lookup posted and then ends, so the thread ends too.
					Looper.prepare();
					getNetIp(httpListener);
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}).start();
		} else {
			if (httpListener != null) {
				httpListener.response(localIp);
			}
		}
	}

}
