/*
 * A process-wide singleton that holds the fields sent with requests. Values from resources,
 * meta-data and the package are read once and cached in nullable fields, so later changes to them
 * are not seen; locale values are read again on every call. Ids set at run time are kept only in
 * memory, and their getters fall back to values that other code saved in prefs.
 */
package com.prinoren.core.common.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.prinoren.core.common.util.Base64Coder;
import com.prinoren.core.common.util.ContextUtil;
import com.prinoren.core.common.util.ResourceUtil;
import com.prinoren.core.common.util.SharedPreferencesUtils;

import java.util.Locale;

/**
 * The game, channel, SDK and device facts every request carries. Values that come from
 * resources, the package or prefs are read on first use (the application context must be set).
 */
public class BasicInfo {
    public static final BasicInfo instance = new BasicInfo();

    public static BasicInfo getInstance() {
        return instance;
    }

    private static final String SDK_VERSION = "3.0.26";

    private String gameId;
    private Integer channelId;
    private Integer channelIdSecond;
    private String versionName;
    private String continent;
    private String adjustAdId;
    private String deviceId;
    private String fcmDeviceToken;

    private BasicInfo() {
    }

    private static Context context() {
        return ContextUtil.getApplicationContext();
    }

    /** The game id: integer resource prinoRenId. */
    public String getGameId() {
        if (gameId == null) {
            // The integer resource is turned into text once, e.g. 1001 becomes "1001".
            gameId = String.valueOf(ResourceUtil.findIntegerByName("prinoRenId"));
        }
        return gameId;
    }

    /** The channel: application meta-data "channelId". */
    public int getChannelId() {
        if (channelId == null) {
            // The field is a boxed Integer so that null can mean "not read yet"; the int return
            // type unboxes the cached value.
            channelId = ResourceUtil.getApplicationIntMetaData("channelId");
        }
        return channelId;
    }

    /** The sub-channel: application meta-data "channelIdSecond". */
    public int getChannelIdSecond() {
        if (channelIdSecond == null) {
            channelIdSecond = ResourceUtil.getApplicationIntMetaData("channelIdSecond");
        }
        return channelIdSecond;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getTerminal() {
        return "android";
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getPackageName() {
        return context().getPackageName();
    }

    public String getVersionName() {
        if (versionName == null) {
            try {
                PackageInfo pi = context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
                // A null versionName or a failed lookup caches "", so the lookup is never retried
                // and the method never returns null.
                versionName = pi.versionName == null ? "" : pi.versionName;
            } catch (Exception e) {
                versionName = "";
            }
        }
        return versionName;
    }

    /** The app's language, e.g. "en" or "zh" (read each time, as the locale may change). */
    public String getLanguage() {
        // Uses the first locale of the app's configuration, not the system default.
        Locale locale = context().getResources().getConfiguration().getLocales().get(0);
        return locale.getLanguage();
    }

    /** The app's region, lower case, e.g. "us"; the language when the locale has no country. */
    public String getRegions() {
        Locale locale = context().getResources().getConfiguration().getLocales().get(0);
        String country = locale.getCountry();
        // For en_US this gives "us"; a plain fr locale gives "fr". Locale.ENGLISH keeps the
        // lower-casing independent of the device language.
        return TextUtils.isEmpty(country) ? locale.getLanguage() : country.toLowerCase(Locale.ENGLISH);
    }

    /** The continent the server placed the player in (from init). */
    public String getContinent() {
        return continent;
    }

    public void setContinent(String continent) {
        this.continent = continent;
    }

    /** The Adjust ad id; until set, what AdjustPresenter stored in pref "MgAdjustId". */
    public String getAdjustAdId() {
        // A value in memory always wins; the pref is read only while the field is null or empty,
        // and an empty pref leaves the field unchanged.
        if (TextUtils.isEmpty(adjustAdId)) {
            String stored = SharedPreferencesUtils.getString("MgAdjustId");
            if (!TextUtils.isEmpty(stored)) {
                adjustAdId = stored;
            }
        }
        return adjustAdId;
    }

    public void setAdjustAdId(String adjustAdId) {
        this.adjustAdId = adjustAdId;
    }

    /** The device id; until set, the one stored (encoded) in pref "adDeviceId". */
    public String getDeviceId() {
        if (TextUtils.isEmpty(deviceId)) {
            String stored = SharedPreferencesUtils.getString("adDeviceId");
            if (!TextUtils.isEmpty(stored)) {
                // Decoded with compress set to true, matching how AdidServiceConnection stores it;
                // a value that cannot be decoded gives "", so the pref is read again on the next
                // call.
                deviceId = Base64Coder.decodeAndUnCompress(stored, true);
            }
        }
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        // The value stays in memory only; it is not written to the pref, so it is lost when the
        // process ends.
        this.deviceId = deviceId;
    }

    /** Same as the device id. */
    public String getUniqueId() {
        return getDeviceId();
    }

    public String getFcmDeviceToken() {
        return fcmDeviceToken;
    }

    public void setFcmDeviceToken(String fcmDeviceToken) {
        this.fcmDeviceToken = fcmDeviceToken;
    }
}
