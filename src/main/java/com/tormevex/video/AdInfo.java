/*
 * Plain data holder for one parsed ad response, filled field by field by AdParser and read when an
 * ad is shown. The int flags notify, isTouch and hideLogo keep whatever numbers the response
 * carries. Each URL list starts empty, so a missing response array leaves an empty list rather
 * than null.
 */
package com.tormevex.video;

import java.util.ArrayList;

public class AdInfo {
	@Override
	public String toString() {
		// notifyUrls and reportUrls are not printed here, and the video_md5 entry is followed by
		// no value.
		return "Ad [code=" + code + ", msg=" + msg + ", lpg=" + lpg
				 + ", deep_link=" + deepLink 
				 + ", adtype=" + adType + ", imp=" + imp + ", click=" + click
				 + ", video_url=" + videoUrl 
                 + ", video_md5="
                + ", duration=" + duration + ", html=" + html
				 + ", video_html=" + videoHtml 
				 + ", video_hurl=" + videoHurl + ", video_start="
                + videoStart + ", video_imp=" + videoImp + ", video_click="
				+ videoClick + ", hide_logo=" + hideLogo + ", is_touch="
				+ isTouch + ", notify=" + notify + ", pkg=" + pkg + ", app_name="
				+ appName + ", down_succ=" + downSuccUrls
				+ ", install_succ=" + installSuccUrls + ", active="
				+ activeUrls + "]";
	}

	int adType;
	String videoUrl;
	String videoHtml;
	String lpg;
	String html;
	String videoHurl;

	ArrayList<String> videoStart = new ArrayList<String>();
	ArrayList<String> videoImp = new ArrayList<String>();
	ArrayList<String> videoClick = new ArrayList<String>();

	/**
	 * Filled from the extension's download-start array.
	 */
	ArrayList<String> notifyUrls = new ArrayList<String>();
	/**
	 * Filled from the extension's install-start array, not from a report key.
	 */
	ArrayList<String> reportUrls = new ArrayList<String>();
	ArrayList<String> downSuccUrls = new ArrayList<String>();
	ArrayList<String> installSuccUrls = new ArrayList<String>();
	ArrayList<String> activeUrls = new ArrayList<String>();

	String pkg;
	String appName;
	int notify;
	int isTouch;
	int hideLogo;
	int duration;
	ArrayList<String> imp = new ArrayList<String>();
	ArrayList<String> click = new ArrayList<String>();
	String deepLink;
	int code;
	String msg;

}
