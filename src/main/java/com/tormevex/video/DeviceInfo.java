/*
 * Uses the device's default time zone; Locale.US keeps the digits ASCII for parseInt.
 */
package com.tormevex.video;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceInfo {
    /**
     * Today as a number, such as 20261216.
     */
    public static int dateKey() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }
}
