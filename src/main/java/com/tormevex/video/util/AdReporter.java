package com.tormevex.video.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the reports of downloaded apps across runs, in the SDK's preferences.
 */
public class AdReporter {
    private static final String PREFS_NAME = "tormevex_reports";
    private static final String KEY_REPORTS = "reports";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ArrayList<AdReport> loadAll(Context context) {
        ArrayList<AdReport> reports = new ArrayList<AdReport>();
        try {
            JSONArray stored = new JSONArray(prefs(context).getString(KEY_REPORTS, "[]"));
            for (int i = 0; i < stored.length(); i++)
                reports.add(new AdReport(stored.getJSONObject(i)));
        } catch (JSONException e) {
            Logger.log("AdReporter", "stored reports unreadable: " + e);
        }
        return reports;
    }

    private static void storeAll(Context context, List<AdReport> reports) {
        JSONArray stored = new JSONArray();
        for (AdReport report : reports)
            stored.put(report.json);
        prefs(context).edit().putString(KEY_REPORTS, stored.toString()).apply();
    }

    /**
     * The first report for that download URL or that package; null if none.
     */
    public static synchronized AdReport find(Context context, String url, String packageName) {
        return find(loadAll(context), url, packageName);
    }

    private static AdReport find(List<AdReport> reports, String url, String packageName) {
        for (AdReport report : reports) {
            if ((!TextUtils.isEmpty(url) && url.equals(report.getDownloadUrl()))
                    || (!TextUtils.isEmpty(packageName) && packageName.equals(report.getPackageName())))
                return report;
        }
        return null;
    }

    /**
     * Keeps the report; an earlier one for the same URL or package takes its values instead, so
     * what it holds beside them (a downloaded APK's path) stays.
     */
    public static synchronized void save(Context context, AdReport report) {
        ArrayList<AdReport> reports = loadAll(context);
        AdReport earlier = find(reports, report.getDownloadUrl(), report.getPackageName());
        if (earlier != null)
            earlier.update(report);
        else
            reports.add(report);
        storeAll(context, reports);
    }

    /**
     * Records a finished download against its package: the report kept for that package takes
     * the record's values (APK path, date, host); with none kept, the record is kept for it.
     */
    public static synchronized void save(Context context, AdReport record, String packageName) {
        ArrayList<AdReport> reports = loadAll(context);
        AdReport report = find(reports, null, packageName);
        if (report != null) {
            report.update(record);
        } else {
            record.setPackageName(packageName);
            reports.add(record);
        }
        storeAll(context, reports);
    }
}
