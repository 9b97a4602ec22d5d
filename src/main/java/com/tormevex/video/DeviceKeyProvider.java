/*
 * Builds an identifier string from the phone's device ID and asks AdPrefs for the ad keys stored
 * under it.
 */
package com.tormevex.video;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tormevex.video.util.AdPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class DeviceKeyProvider {

    public ArrayList<String> fetchDeviceAdKeys(Context context) {
        String deviceIds = "";
        HashSet<String> deviceIdSet = new HashSet<String>();
        try {
            // Without phone-state permission getDeviceId throws a SecurityException, and the catch
            // then leaves deviceIds empty.
            String imei = getDeviceId(context);

            if (imei == null) {
                imei = "";
            } else {
                deviceIdSet.add(imei);
            }

            Iterator<String> deviceIdIterator = deviceIdSet.iterator();
            // The set holds at most this one ID, so an ID A gives the string A_A, and a null ID
            // gives an empty string.
            deviceIds = imei;
            while (deviceIdIterator.hasNext()) {
                deviceIds += "_" + deviceIdIterator.next();
            }
        } catch (Exception exc) {

        }

        AdPrefs prefs = AdPrefs.getInstance(context);
        return prefs.getKeys(deviceIds);
    }

    String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getDeviceId();
        }
        return null;
    }

}
