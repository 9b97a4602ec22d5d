/*
 * Initializes the ad SDK, tracks device location, and assembles and sends ad requests, keeping all
 * configuration and init state in static fields shared by every caller. Init caches the device
 * info, starts location updates, generates a fresh AES key, prepares the downloader, then posts an
 * init entity through ApiManager with a callback that sets initSuccess. requestAd checks that flag
 * and, when it is false, runs init first and sends the ad request only from the success callback.
 * Location fixes arrive through the LocationListener methods and are stored as a
 * longitude,latitude string that each later ad request copies.
 */
package com.zalrelor.youlansdk;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.zalrelor.youlansdk.entity.AdRequestEntity;
import com.zalrelor.youlansdk.entity.DeviceInfo;
import com.zalrelor.youlansdk.entity.InitEntity;
import com.zalrelor.youlansdk.entity.InitResult;
import com.zalrelor.youlansdk.listeners.AdInitRequestCallback;
import com.zalrelor.youlansdk.listeners.AdManagerListener;
import com.zalrelor.youlansdk.listeners.AdRequestCallback;
import com.zalrelor.youlansdk.utils.ApiConstants;
import com.zalrelor.youlansdk.utils.Downloader;
import com.zalrelor.youlansdk.utils.ErrorLogger;
import com.zalrelor.youlansdk.utils.KeyUtils;
import com.zalrelor.youlansdk.utils.PermissionUtils;
import com.zalrelor.youlansdk.utils.Utils;

/**
 * 负责SDK初始化, 获取地理位置, 并拼装和发送广告请求.
 */
public class AdManager implements LocationListener, AdInitRequestCallback {

    /**
     * Created eagerly when the class loads, so getInstance never returns null afterwards.
     */
    private static AdManager instance = null;
    /**
     * One-shot listener: initSuccess and initFailed each notify it and then clear it, so it must
     * be set again before the next init to hear the outcome.
     */
    private static AdManagerListener managerListener;
    static {
        if (instance == null) {
            instance = new AdManager();
        }
    }

    private static String appId = "";
    private static String aesKey = "";
    private static String clientId = "";
    /**
     * Built lazily by ensureDevice and reused by both the init and the ad request builders.
     */
    private static DeviceInfo device; // 设置参数用的设备

    private static String pk;

    private static String lct = ""; // 经纬度纬度信息格式,如"120.3547869,43.21354325465"

    /**
     * Default key text returned by getRsapubKey until setRsapubKey replaces it; the pieces are
     * joined with newline characters.
     */
    private static String rsaPubKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC/rjbL3SRBa3AdXyb/MQH7fUjV\n"
            + "D7pc1WMv6DUnVZt/nzxiUp2mir4JbRNsEpkCYsEmGZtbmGz7s60hIkCIk5dZzGx+\n"
            + "8jzlYDQi2f4drPZl3/eEA3FHyeSxr+3Etk9NoFGX4orwaHoyO5tL7l4Luv9g5xZa\n"
            + "PSBgP5Fowjvmi+psPwIDAQAB";

    /**
     * Set by initSuccess and initFailed; requestAd reads it to decide whether to initialize first.
     */
    private static boolean initSuccess = false;

    public static String getAesKey() {
        return aesKey;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getClientId() {
        return clientId;
    }

    public static DeviceInfo getDevice() {
        return device;
    }

    public static AdManager getInstance() {
        return instance;
    }

    public static String getLct() {
        return lct;
    }

    public static AdManagerListener getManagerListener() {
        return managerListener;
    }

    public static String getPk() {
        return pk;
    }

    /**
     * @return the rsapubKey
     */
    public static String getRsapubKey() {
        return rsaPubKey;
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    /**
     * 请求广告,如发现没有初始化,则先初始化,再请求
     *
     * @param context
     * @param slotId
     */
    public static void requestAd(final Context context, final String slotId, final int w, final int h,
                                 final AdRequestCallback requestCallback) {
        // Without a position the request uses x and y of 0.
        requestAd(context, slotId, w, h, 0, 0, requestCallback);
    }

    /**
     * @param context
     * @param slotId
     * @param x
     * @param y
     */
    public static void requestAd(final Context context, final String slotId, final int w, final int h, final int x,
                                 final int y, final AdRequestCallback requestCallback) {
        // When not yet initialized, the ad request is sent only from init's success callback. On
        // failure, including an exception in init, the caller gets onFailed with the init
        // message. If init returns early (API below 14), neither callback runs and requestCallback
        // is never called.
        if (!AdManager.isInitSuccess()) {

            AdManager.getInstance().init(context, new AdInitRequestCallback() {

                @Override
                public void initFailed(final String errMessage) {
                    // AdManager's own state and listener are updated before the caller is told
                    // about the failure.
                    getInstance().initFailed(errMessage);
                    requestCallback.onFailed(errMessage);
                }

                @Override
                public void initSuccess(final InitResult dataEntity) {
                    AdManager.getInstance().initSuccess(dataEntity);
                    // The request entity is built only now, after init has set up the device info
                    // and the location updates it reads.
                    AdRequestEntity entity = AdManager.getInstance().initAdRequestEntity(context, slotId, w, h, x, y);
                    sendAdRequest(context, entity, requestCallback);
                }
            });
        } else {
            AdRequestEntity entity = AdManager.getInstance().initAdRequestEntity(context, slotId, w, h, x, y);
            sendAdRequest(context, entity, requestCallback);
        }

    }

    /**
     * 设置aes密钥
     */
    public static void setAesKey(final String aesKey) {
        AdManager.aesKey = aesKey;
    }

    public static void setAppId(final String appId) {
        AdManager.appId = appId;
    }

    public static void setClientId(final String clientId) {
        AdManager.clientId = clientId;
    }

    public static void setLct(final String lct) {
        AdManager.lct = lct;
    }

    /**
     * @param listener 监听器
     */
    public static void setManagerListener(final AdManagerListener listener) {
        managerListener = listener;
    }

    public static void setPk(final String pk) {
        AdManager.pk = pk;
    }

    public static void setRsapubKey(final String rsaPubKey) {
        AdManager.rsaPubKey = rsaPubKey;
    }

    private static void sendAdRequest(final Context context, final AdRequestEntity entity,
                                      final AdRequestCallback requestCallback) {
        // Hands the entity, the AD_REQUEST endpoint and the caller's callback to ApiManager.
        ApiManager.getInstance().sendAdRequest(ApiConstants.AD_REQUEST, entity, requestCallback);
    }

    /**
     * Stays null until the first requestLocation call that has a location permission; once set,
     * later calls do not register listeners again.
     */
    protected LocationManager locationManager;
    /**
     * 60 * 1000 = 60000 ms, passed as the minimum time between updates requested from each
     * provider.
     */
    private static int locationIntervalMs = 60 * 1000; // 一分钟获取一次地理位置

    /**
     * Creates DeviceInfo only on the first call; every later call returns the same static object.
     */
    private DeviceInfo ensureDevice(final Context context) {
        if (device == null) {
            device = DeviceInfo.create(context);
        }
        return device;
    }

    /**
     * 通过请求位置管理器去获取当前的地理位置
     *
     * @param context
     */
    private void requestLocation(final Context context) {
        // Without either fine or coarse location permission, nothing is registered and lct keeps
        // its current value.
        if (!PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
            return;
        if (locationManager == null) {
            Location location = null;
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Each enabled provider is registered. A GPS last-known fix takes priority, and the
            // network one is read only if GPS gave none.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationIntervalMs, 0, this);
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationIntervalMs, 0, this);
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }

            // Seeds lct right away from the last known fix; a null location leaves lct unchanged.
            onLocationChanged(location);
        }

    }

    /**
     * Copies appId and identifiers from the cached device info into the init payload, stamped with
     * the current time in milliseconds.
     */
    private InitEntity buildInitEntity(final Context context) {
        InitEntity entity = new InitEntity();

        String imei, androidId, imsi, uuid, model, osVersion, networkType;
        device = ensureDevice(context);

        imei = device.imei;
        androidId = device.androidId;
        imsi = device.imsi;
        uuid = device.uuid;
        model = device.model;
        osVersion = device.osVersion;
        networkType = device.networkType;

        entity.appId = appId;
        entity.imei = imei;
        entity.androidId = androidId;
        entity.imsi = imsi;
        entity.uuid = uuid;
        entity.timestamp = System.currentTimeMillis();
        entity.model = model;
        // The MAC is upper-cased only when present; a null MAC leaves the entity field at its
        // default.
        if (device.mac != null)
            entity.mac = device.mac.toUpperCase();
        entity.brand = device.brand;
        entity.packageName = device.packageName;
        // The same SDK version string is sent in ad requests.
        entity.sdkVersion = "1.0";

        return entity;
    }

    public void init(final Context context) {
        init(context, this);
    }

    public void init(final Context context, final AdInitRequestCallback initCallback) {

        // On API levels below 14, init returns at once, neither sending a request nor calling
        // initCallback.
        if (Build.VERSION.SDK_INT < 14)
            return;

        // Device info and aesKey are set up before the init request is built and sent. Any
        // exception is logged and reported to initCallback as an init failure.
        try {
            // Device info is cached first, so the later steps and buildInitEntity reuse one
            // DeviceInfo.
            ensureDevice(context);

            // 获取地理位置
            requestLocation(context);

            // 初始化密钥
            initKey(context);

            // 初始化下载器
            Downloader.init();

            // 发送初始化请求
            ApiManager apiManager = ApiManager.getInstance();
            apiManager.sendInitRequest(ApiConstants.INIT_REQUEST, context, buildInitEntity(context), initCallback);

        } catch (Exception e) {
            // The exception is logged, and its message, which may be null, is passed to
            // initCallback.initFailed.
            ErrorLogger.log(AdManager.class, e);
            initCallback.initFailed(e.getMessage());
        }

    }

    /**
     * Builds the base ad request from the cached device info, the current lct and pk, a string
     * millisecond timestamp and the screen orientation from Utils; lct is still empty if no
     * location fix has arrived.
     */
    public AdRequestEntity initAdRequestEntity(final Context context, final String slotId) {
        AdRequestEntity entity = new AdRequestEntity();

        String imei, androidId, imsi, uuid, model, osVersion, networkType;
        device = ensureDevice(context);

        imei = device.imei;
        androidId = device.androidId;
        imsi = device.imsi;
        uuid = device.uuid;
        model = device.model;
        osVersion = device.osVersion;
        networkType = device.networkType;

        entity.slotId = slotId;
        entity.uuid = uuid;
        entity.osVersion = osVersion;
        entity.networkType = networkType;
        entity.lct = getLct();
        entity.pk = getPk();
        entity.timestamp = String.valueOf(System.currentTimeMillis());
        entity.packageName = device.packageName;

        entity.sdkVersion = "1.0";

        entity.orientation = Utils.getOrientation(context);

        return entity;
    }

    /**
     * Adds the slot size on top of the base entity.
     */
    public AdRequestEntity initAdRequestEntity(final Context context, final String slotId, final int w, final int h) {
        AdRequestEntity entity = initAdRequestEntity(context, slotId);
        entity.width = w;
        entity.height = h;
        return entity;

    }

    /**
     * Adds the position on top of the sized entity, so each overload extends the previous one.
     */
    public AdRequestEntity initAdRequestEntity(final Context context, final String slotId, final int w, final int h, final int x, final int y) {
        AdRequestEntity entity = initAdRequestEntity(context, slotId, w, h);

        entity.x = x;
        entity.y = y;
        return entity;
    }

    /**
     * Marks init as failed, then notifies and clears the one-shot manager listener.
     */
    @Override
    public void initFailed(final String errMessage) {
        initSuccess = false;
        if (managerListener != null) {
            managerListener.initFailed();
            managerListener = null;
        }
    }

    /**
     * 生成SDK密钥
     *
     * @param context
     */
    public void initKey(final Context context) {
        // Each init call replaces aesKey with a new random 16-character string from KeyUtils
        // before the init request is built.
        setAesKey(KeyUtils.randomString(false, 16));
    }

    @Override
    public void initSuccess(final InitResult dataEntity) {
        // Setting the flag lets later requestAd calls skip init and send directly.
        initSuccess = true;
        if (managerListener != null) {
            managerListener.initSuccess();
            managerListener = null;
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (location != null) {
            // Stored as longitude first, then latitude: longitude 120.5 and latitude 30.25 give
            // "120.5,30.25"; null fixes are ignored.
            lct = location.getLongitude() + "," + location.getLatitude();
        }
    }

    /**
     * Provider and status changes are ignored; only onLocationChanged updates state.
     */
    @Override
    public void onProviderDisabled(final String provider) {
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }
}
