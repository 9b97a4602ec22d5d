/*
 * Holds one downloaded app's ad record as a single JSONObject keyed by AdKeys constants, with
 * typed setters and getters over it. Every setter goes through put, which logs a JSONException
 * instead of throwing it. Every string getter returns null when its key is absent. update merges
 * another record in key by key, and toString gives the JSON text of the whole record.
 */
package com.tormevex.video.util;

import com.tormevex.video.AdKeys;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * What is kept of a downloaded app's ad: its download URL and package, the tracking URLs still to
 * send, and once downloaded, the APK's path.
 */
public class AdReport {
    /**
     * Package-visible and mutable: the setters write straight into it, and the JSONObject
     * constructor keeps the object it is given rather than a copy of it.
     */
    final JSONObject json;

    public AdReport() {
        this(new JSONObject());
    }

    AdReport(JSONObject json) {
        this.json = json;
    }

    /**
     * A failed put is only logged, so the setter returns normally and the key keeps whatever it
     * held before.
     */
    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logger.log("AdReport", "put " + key + " failed: " + e);
        }
    }

    /**
     * Takes every value that the other report holds.
     */
    void update(AdReport other) {
        // A key both records hold takes the other report's value, while keys only this report
        // holds stay as they are.
        for (Iterator<String> keys = other.json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(key, other.json.opt(key));
        }
    }

    public void setUrl(String url) {
        put(AdKeys.landingPage, url);
    }

    /**
     * Reads the key that setUrl writes, and the null default makes an absent key come back as null
     * instead of an empty string.
     */
    public String getDownloadUrl() {
        return json.optString(AdKeys.landingPage, null);
    }

    public void setPackageName(String packageName) {
        put(AdKeys.packageName, packageName);
    }

    public String getPackageName() {
        return json.optString(AdKeys.packageName, null);
    }

    public void setAppName(String appName) {
        put(AdKeys.appName, appName);
    }

    public String getAppName() {
        return json.optString(AdKeys.appName, null);
    }

    public void setNotify(int notify) {
        put(AdKeys.notify, notify);
    }

    public int getNotifyMode() {
        // optInt gives 0 when notify was never set.
        return json.optInt(AdKeys.notify);
    }

    public void setHostPackage(String hostPackage) {
        put("host_package", hostPackage);
    }

    public void setDate(int date) {
        put("date", date);
    }

    public void setApkPath(String apkPath) {
        put(AdKeys.apkPath, apkPath);
    }

    public String getApkPath() {
        return json.optString(AdKeys.apkPath, null);
    }

    public void setNotifyUrls(String urls) {
        put(AdKeys.downloadStart, urls);
    }

    public String getDownloadStartUrls() {
        return json.optString(AdKeys.downloadStart, null);
    }

    public void setReportUrls(String urls) {
        put(AdKeys.installStart, urls);
    }

    public String getInstallStartUrls() {
        return json.optString(AdKeys.installStart, null);
    }

    public void setDownSuccUrls(String urls) {
        put(AdKeys.downloadSucceeded, urls);
    }

    public String getDownloadDoneUrls() {
        return json.optString(AdKeys.downloadSucceeded, null);
    }

    public void setInstallSuccUrls(String urls) {
        put(AdKeys.installSucceeded, urls);
    }

    public String getInstalledUrls() {
        return json.optString(AdKeys.installSucceeded, null);
    }

    public void setActiveUrls(String urls) {
        put(AdKeys.active, urls);
    }

    public String getOpenUrls() {
        return json.optString(AdKeys.active, null);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
