package com.tormevex.video;

/**
 * @description 插屏广告回调接口类
 */
public interface InterstitialAdListener {

    /**
     * 当广告展示的时候回调
     */
    void onInterstitialAdShow();

    /**
     * 当广告准备好的时候
     */
    void onInterstitialAdReady();


    /**
     * 当广告活动结束的时候回调
     */
    void onInterstitialAdClose();

    /**
     * 当广告获取失败的时候回调
     *
     * @param msg 回调信息
     */
    void onInterstitialAdFailed(String msg);


    /**
     * 当点击广告的时候回调
     */
    void onInterstitialAdClick();

}
