/*
 * Turns a JSON ad response into an AdInfo. It reads code and msg from the root, landing page, deep
 * link, trackers, html and type from the ad object, and video settings from a root-level video
 * object. Package, app name and download and install callback lists come from an optional
 * extension object. Arrays are copied string by string into AdInfo's lists. Any parse failure
 * stops reading at that point and returns the partly filled AdInfo rather than throwing.
 */
package com.tormevex.video;

import com.tormevex.video.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdParser extends JsonUtil<AdInfo> {

	@Override
	public Object parse(Object obj) {

		// obj.toString() runs outside the try, so a null obj throws here instead of producing an
		// empty AdInfo.
		Logger.log("AdParser", obj.toString());
		AdInfo ad = new AdInfo();
		try {
			// String.valueOf accepts either a JSON string or an object whose toString yields JSON.
			JSONObject rootObj = new JSONObject(String.valueOf(obj));
			ad.code = getInt(rootObj, AdKeys.codeKey);
			ad.msg = getString(rootObj, AdKeys.msgKey);
			// getJSONObject throws when the ad key is absent, which jumps to the catch. The
			// returned AdInfo then holds only code and msg.
			JSONObject adObj = rootObj.getJSONObject(AdKeys.adKey);
			// A missing extension becomes an empty object, so the extension reads below find no
			// keys and add nothing instead of failing.
			JSONObject extObj = rootObj.has(AdKeys.adExt) ? rootObj.getJSONObject(AdKeys.adExt) : new JSONObject();
			ad.lpg = getString(adObj, AdKeys.landingPage);
			ad.deepLink = getString(adObj, AdKeys.deepLink);
			JSONArray impList;
			JSONArray clickList;
			if (adObj.has(AdKeys.impression)) {
				impList = adObj
						.getJSONArray(AdKeys.impression);
				// Each array element is read with getString, so non-string elements are converted
				// by org.json or make it throw, ending the parse here.
				for (int i = 0; i < impList.length(); i++) {
					ad.imp.add(impList.getString(i));
				}
			}

			if (adObj.has(AdKeys.click)) {
				clickList = adObj.getJSONArray(AdKeys.click);
				for (int i = 0; i < clickList.length(); i++) {
					ad.click.add(clickList.getString(i));
				}
			}

			if (adObj.has(AdKeys.html)) {
				ad.html = getString(adObj, AdKeys.html);
			}

			if (adObj.has(AdKeys.adTypeAlt)) {
				ad.adType = getInt(adObj, AdKeys.adTypeAlt);
			}

			JSONObject videoObj;
			// The video block sits on the root object, not inside the ad object.
			if (rootObj.has(AdKeys.video)) {
				videoObj = rootObj.getJSONObject(AdKeys.video);
				ad.videoUrl = getString(videoObj, AdKeys.videoUrl);
				ad.duration = getInt(videoObj, AdKeys.duration);
				// The same html key is read from the video object here, so ad.html and
				// ad.videoHtml can differ.
				ad.videoHtml = getString(videoObj, AdKeys.html);
				ad.videoHurl = getString(videoObj, AdKeys.videoHurl);
				JSONArray videoUrls;
				if (videoObj.has(AdKeys.videoStart)) {
					videoUrls = videoObj.getJSONArray(AdKeys.videoStart);
					for (int i = 0; i < videoUrls.length(); i++) {
						ad.videoStart.add(videoUrls.getString(i));
					}
				}
				if (videoObj.has(AdKeys.videoImpression)) {
					videoUrls = videoObj
							.getJSONArray(AdKeys.videoImpression);
					for (int i = 0; i < videoUrls.length(); i++) {
						ad.videoImp.add(videoUrls.getString(i));
					}
				}
				if (videoObj.has(AdKeys.videoClick)) {
					videoUrls = videoObj.getJSONArray(AdKeys.videoClick);
					for (int i = 0; i < videoUrls.length(); i++) {
						ad.videoClick.add(videoUrls.getString(i));
					}
				}
				// These flags are read only when a video block exists, so otherwise they stay 0.
				ad.hideLogo = getInt(videoObj, AdKeys.hideLogo);
				ad.isTouch = getInt(videoObj, AdKeys.isTouch);
				ad.notify = getInt(videoObj, AdKeys.notify);
			}
			ad.pkg = getString(extObj, AdKeys.packageName);
			ad.appName = getString(extObj, AdKeys.appName);
			JSONArray notifyurls;
			if (extObj.has(AdKeys.downloadSucceeded)) {
				notifyurls = extObj.getJSONArray(AdKeys.downloadSucceeded);
				for (int i = 0; i < notifyurls.length(); i++) {
					ad.downSuccUrls.add(notifyurls.getString(i));
				}
			}
			JSONArray downloadStartUrls;
			
			
			// Download-start URLs go into notifyUrls. VideoAdActivity later joins them into
			// AdReport's notify URLs.
			if (extObj.has(AdKeys.downloadStart)) {
				downloadStartUrls = extObj.getJSONArray(AdKeys.downloadStart);
				for (int i = 0; i < downloadStartUrls.length(); i++) {
					ad.notifyUrls.add(downloadStartUrls.getString(i));
				}
			}
			JSONArray installStartUrls;
			// Install-start URLs go into reportUrls, which become AdReport's report URLs.
			if (extObj.has(AdKeys.installStart)) {
				installStartUrls = extObj.getJSONArray(AdKeys.installStart);
				for (int i = 0; i < installStartUrls.length(); i++) {
					ad.reportUrls.add(installStartUrls.getString(i));
				}
			}
			
			if (extObj.has(AdKeys.installSucceeded)) {
				notifyurls = extObj.getJSONArray(AdKeys.installSucceeded);
				for (int i = 0; i < notifyurls.length(); i++) {
					ad.installSuccUrls.add(notifyurls.getString(i));
				}
			}

			if (extObj.has(AdKeys.active)) {
				notifyurls = extObj.getJSONArray(AdKeys.active);
				for (int i = 0; i < notifyurls.length(); i++) {
					ad.activeUrls.add(notifyurls.getString(i));
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		Logger.log("AdParser", " ad " + ad.toString());
		return ad;
	}

}
