/*
 * Stand-in for cocos2d-x's Cocos2dxHelper: only the package name and version that CommonFunction
 * asks for, read from the app's real package info when the activity starts.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.PackageManager;

public class Cocos2dxHelper {
    private static String sPackageName;
    private static String sVersion = "";

    public static void init(Activity activity) {
        sPackageName = activity.getApplicationInfo().packageName;
        try {
            sVersion = activity.getPackageManager().getPackageInfo(sPackageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getCocos2dxPackageName() {
        return sPackageName;
    }

    public static String getVersion() {
        return sVersion;
    }
}
