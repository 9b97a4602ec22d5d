/*
 * Acts as one process-wide bridge for the game engine's platform requests. It answers device,
 * package and locale queries and shows alert dialogs on the current activity's UI thread. It
 * forwards local-notification calls to NotificationScheduler, sharing calls to ShareManager, and
 * Yomob and Mintegral ad calls to AdManager and MintegralManager. getInstance creates the object
 * lazily, and initInstance then loads NotificationScheduler once. Of the lifecycle-named hooks,
 * onStop clears the app-session flag unless setAppSessionLock has frozen it, and onActivityResult
 * hands results to ShareManager. The static native methods run in native code and carry ad,
 * download and key/value events from Java back to the engine.
 */
package com.dorsatro.gameengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.dorsatro.eatworld.SmartApplication;
import com.dorsatro.eatworld.ShareManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;

public class CommonFunction
{
   private static final String TAG = "CommonFunction";

   /**
    * The single shared instance, created on the first getInstance call rather than at class load.
    */
   private static CommonFunction _instance = null;
   /**
    * Set once NotificationScheduler has loaded, so later initInstance calls return without loading
    * again.
    */
   private boolean _inited = false;
   /**
    * While true, setAppSession ignores every change, which also keeps onStop from clearing the
    * session flag.
    */
   private boolean _appSessionLock = false;
   /**
    * Starts true for a fresh process; onStop and setAppSession are the only places in this class
    * that change it.
    */
   private boolean _appSession = true;

   private CommonFunction()
   {
   }

   /**
    * Synchronized so that two threads making the first call at the same moment still end up
    * sharing one object.
    */
   public static synchronized CommonFunction getInstance()
   {
      if (_instance == null)
         _instance = new CommonFunction();
      return _instance;
   }

   /**
    * Synchronized together with the _inited check, so two concurrent first calls cannot both load
    * NotificationScheduler.
    */
   synchronized public void initInstance()
   {
      if(_inited)
         return;


      NotificationScheduler.getInstance().load();
      // Set only after load returns, so if load throws, _inited stays false and the next call
      // tries again.
      _inited = true;
   }

   public void onStart()
   {
   }

   public void onResume()
   {
   }

   public void onPause()
   {
   }

   public void onStop()
   {
      // Marks the session as ended on stop; while the lock is set this call leaves _appSession as
      // it was.
      setAppSession(false);
   }

   public void onDestroy()
   {
   }

   public void onCreate(Bundle savedInstanceState)
   {}

   public void onSaveInstanceState(Bundle outState){}

   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {}

   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Every activity result goes to ShareManager unfiltered; this class handles none of them
      // itself.
      ShareManager.getInstance().onActivityResult(requestCode, resultCode, data);
   }

   public void setAppSessionLock(boolean lock)
   {
      // Unlocking does not replay changes that were dropped while locked; _appSession keeps
      // whatever value it had when the lock was set.
      _appSessionLock = lock;
   }

   public void setAppSession(boolean b)
   {
      if (_appSessionLock)
         return;
      _appSession = b;
   }

   public boolean getAppSession()
   {
      return _appSession;
   }

   public void downloadExpansionFiles()
   {
   }

   /**
    * These are declared native, so calling any of them before the native library that implements
    * them is loaded throws UnsatisfiedLinkError.
    */
   public static native void onAdsInterstitialStarted();

   public static native void onAdsInterstitialReward();

   public static native void onAdsInterstitialClosed();

   public static native void onAdsVideoReady();

   public static native void onAdsVideoStarted();

   public static native void onAdsVideoReward();

   public static native void onAdsVideoClosed();

   public static native void onAdsVideoFailed();

   public static native void onAdsInterstitialReady();

   public static native void onAdsInterstitialFailed();

   /**
    * Generic channel for passing a key and a value back to native code.
    */
   public static native void onCommonCallback(String key, String value);

   public static native void onDownloadProgressCallback(long recvBytes, long totalBytes, long remainTime, float progress);

   public static native void onDownloadStateChangedCallback(int state);

   public void pauseAdsLoading()
   {
   }

   public void resumeAdsLoading()
   {
   }

   public String getPackageName()
   {
      return Cocos2dxHelper.getCocos2dxPackageName();
   }

   public String getPackageVersion()
   {
      return Cocos2dxHelper.getVersion();
   }

   public String getOSVersion()
   {
      // RELEASE is the user-visible version string, for example "9"; String.valueOf would turn a
      // null into the text "null".
      return String.valueOf(Build.VERSION.RELEASE);
   }

   public String getModelName()
   {
      // Caps the name at 25 characters. A 30-character model yields its first 25 characters; a
      // model of exactly 25 takes the substring branch and comes back whole.
      if(Build.MODEL.length() >= 25)
         return Build.MODEL.substring(0, 25);
      else
         return Build.MODEL;
   }

   public String getRegion()
   {
      // Country code of the default locale, for example "JP" for ja_JP; it is empty when the
      // locale has no country part.
      return Locale.getDefault().getCountry();
   }

   public long getCurrentTime()
   {
      // Unix time in whole seconds; integer division truncates, so 1500999 ms becomes 1500.
      return System.currentTimeMillis()/1000L;
   }

   public boolean isAppInstalled(String pkgPrefix)
   {
      // Flag 0 asks for no extra package details, because only the package names are read.
      List<PackageInfo> apps = SmartApplication.getInstance()
              .getPackageManager()
              .getInstalledPackages(0);
      for (PackageInfo packageInfo : apps) {
         // Matches when the name contains the text anywhere, not only at its start, so "game"
         // matches "com.example.game.pro". An empty argument matches as soon as any package is
         // listed.
         if (packageInfo.packageName.contains(pkgPrefix))
            return true;
      }
      return false;
   }

   public boolean isTablet()
   {
      // The mask keeps only the screen-size bits. SMALL (1) and NORMAL (2) give false, LARGE (3)
      // and XLARGE (4) give true, and UNDEFINED (0) gives false.
      return (SmartApplication.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
   }

   public boolean isGoogleApiAvailable()
   {
      GoogleApiAvailability api = GoogleApiAvailability.getInstance();
      // Only SUCCESS counts; any other status, such as missing or outdated Play services, gives
      // false.
      return api.isGooglePlayServicesAvailable(SmartApplication.getInstance()) == ConnectionResult.SUCCESS;
   }

   public boolean isChinaRelease()
   {
      boolean b = false;
      try {
         Context context = SmartApplication.getInstance();
         // Reads this app's own manifest entry, with GET_META_DATA so that metaData is filled in.
         ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
         Bundle bundle = app.metaData;
         // A missing china_build key gives false; if the lookup throws NameNotFoundException, the
         // trace is printed and b stays false.
         b = bundle.getBoolean("china_build", false);
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }
      return b;
   }

   public List<Pair<String, String>> getNotificationList()
   {
      return NotificationScheduler.getInstance().getScheduled();
   }

   public boolean checkNotificationsPermission()
   {
      return NotificationScheduler.getInstance().areNotificationsEnabled();
   }

   public boolean registerNotifications()
   {
      return NotificationScheduler.getInstance().enableNotifications();
   }

   public void unregisterNotifications()
   {
      NotificationScheduler.getInstance().disableNotifications();
   }

   public void scheduleNotification(String message, String tag, int minutes, int seconds, boolean absTime, int repeatingTimeMinutes)
   {
      // All scheduling parameters pass through unchanged; NotificationScheduler alone decides how
      // minutes, seconds, absTime and the repeat interval combine.
      NotificationScheduler.getInstance().scheduleNotification(message, tag, minutes, seconds, absTime, repeatingTimeMinutes);
   }

   public boolean isNotificationScheduled(String id)
   {
      return NotificationScheduler.getInstance().isScheduled(id);
   }

   public String getScheduledNotifications()
   {
      return NotificationScheduler.getInstance().describeScheduled();
   }

   public void cancelNotification(String id)
   {
      NotificationScheduler.getInstance().cancelNotification(id);
   }

   public void cancelAllNotifications()
   {
      NotificationScheduler.getInstance().cancelAllNotifications();
   }

   public void initGameShare()
   {
      ShareManager.getInstance().init();
   }

   public void setGameShareInfo(String title, String message, String source, String filePath)
   {
      ShareManager.getInstance().setInfo(title, message, source, filePath);
   }

   public void showGameShare()
   {
      ShareManager.getInstance().showSheet();
   }

   public void showGameShareFacebook()
   {
   }

   public void showGameShareTwitter()
   {
   }

   public void showGameShareWeibo()
   {
   }

   public void showGameShareLine()
   {
   }

   public void showGameShareMail(String toAddress, String subject, String content)
   {
      ShareManager.getInstance().showMail(toAddress, subject, content);
   }

   public void showGameShareInstagram()
   {
   }

   public void showAlert(final String title, final String message, final String cancelText, final String okText, final String url)
   {
      // With no current activity there is no window to attach a dialog to, so the request is
      // dropped without any callback.
      final Activity activity = SmartApplication.getInstance().getCurrentActivity();
      if (activity == null)
         return;

      // AlertDialog must be built and shown on the UI thread; posting to it lets showAlert be
      // called from any thread.
      activity.runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            // Each button is added only when its label is non-empty; TextUtils.isEmpty treats null
            // as empty, so null or "" for both labels gives a dialog with no buttons.
            if (!TextUtils.isEmpty(cancelText))
            {
               builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     // cancel closes the dialog without running any other action.
                     dialog.cancel();
                  }
               });
            }
            if (!TextUtils.isEmpty(okText))
            {
               // The positive button opens url in whichever app handles ACTION_VIEW for it;
               // AlertDialog closes itself after the click, so only the link needs handling here.
               builder.setPositiveButton(okText, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     // open the given link
                     Intent intent = new Intent(Intent.ACTION_VIEW);
                     intent.setData(Uri.parse(url));
                     activity.startActivity(intent);
                  }
               });
            }
            builder.create().show();
         }
      });
   }

   public void initLoadingIndicator() {}

   public void showLoadingIndicator(String message) {}

   public void hideLoadingIndicator() {}

   public boolean checkPermissionWriteExternal()
   {
      return false;
   }

   public void grantPermissionWriteExternal()
   {
   }

   public boolean checkPermissionReadExternal()
   {
      return false;
   }

   public void grantPermissionReadExternal()
   {
   }

   public boolean checkExpansionFiles()
   {
      return false;
   }

   public void initAID(String playerId) {}

   public void initAdfurikun() {}

   public void createAdfurikunInterstitial(String appId, boolean bHorizontal) {}

   public void showAdfurikunInterstitial(String appId, boolean bHorizontal) {}

   public boolean isAdfurikunInterstitialReady(String appId)
   {
      return false;
   }

   public void createAdfurikunVideo(String appId) {}

   public void showAdfurikunVideo() {}

   public boolean isAdfurikunVideoReady()
   {
      return false;
   }

   public void createAdfurikunNativeVideo(String appId, float x, float y, float width, float height, float anchorX, float anchorY, float scaleX, float scaleY) {}

   public void hideAdfurikunNativeVideo() {}

   public void showAdfurikunNativeVideo() {}

   public void startAIDLoading() {}

   public void stopAIDLoading() {}

   public void showAIDDialog() {}

   public void initAppLovin() {}

   public void createAppLovinInterstitial(Boolean sdk7)
   {
   }

   public void showAppLovinInterstitial(boolean b)
   {
   }

   public boolean isAppLovinInterstitialReady()
   {
      return false;
   }

   public void createAppLovinVideo()
   {
   }

   public void showAppLovinVideo()
   {
   }

   public boolean isAppLovinVideoReady()
   {
      return false;
   }

   public void createAppLovinBanner(int type, float top, float left, float right, float bottom, float anchorX, float anchorY, float scaleX, float scaleY)
   {
   }

   public void showAppLovinBanner(int type)
   {
   }

   public void hideAppLovinBanner(int type)
   {
   }

   public void initAdGeneration() {}

   public void createAdGenerationBanner(int type, String spotId, float top, float left, float right, float bottom, float anchorX, float anchorY, float scaleX, float scaleY, boolean sdkArrest) {}

   public void showAdGenerationBanner(int type) {}

   public void hideAdGenerationBanner(int type) {}

   public void initNend() {}

   public void createNendInterstitial(String apiKey, String spotId)
   {
   }

   public void showNendInterstitial()
   {
   }

   public void createNendFullBoard(String apiKey, String spotId, boolean sdkArrest)
   {
   }

   public void showNendFullBoard(String spotId, boolean withOrientation)
   {
   }

   public boolean isNendFullBoardReady(String spotId)
   {
      return false;
   }

   public void createNendInterstitialVideo(String apiKey, String spotId, String mediaId, String logoPosition, boolean sdkArrest)
   {
   }

   public void showNendInterstitialVideo(String mediaId, boolean withOrientation)
   {
   }

   public boolean isNendInterstitialVideoReady(String mediaId)
   {
      return false;
   }

   public void initImobile(String publisherId, String mediaId) {}

   public void createImobile(String spotId, boolean bottom)
   {
   }

   public void showImobile(String spotId, boolean checkTest)
   {
   }

   public boolean isImobileReady(String spotId)
   {
      return false;
   }

   public void adBrixIAPTracking(String productName, String productId, String productCategory, float price, String currency)
   {
   }

   public void initAdsConsent() {}

   public void updateAdsConsentInfo() {}

   public void showAdsConsentForm()
   {
   }

   public void initAdmob(String appId) {}

   public void createAdmobBanner(int type, String spotId, float top, float left, float right, float bottom, float anchorX, float anchorY, float scaleX, float scaleY, boolean sdkArrest)
   {
   }

   public void showAdmobBanner(int type) {}

   public void hideAdmobBanner(int type) {}

   public void createAdmobInterstitial(String spotId, boolean sdkArrest)
   {
   }

   public boolean isAdmobInterstitialReady(String spotId)
   {
      return false;
   }

   public void showAdmobInterstitial(String spotId, boolean bHorizontal) {}

   public void createAdmobVideo(String spotId) {}

   public boolean isAdmobVideoReady()
   {
      return false;
   }

   public void showAdmobVideo()
   {
   }

   public void showAdMobTestSuite(String appId) {}

   public void createAdmobNative() {}

   public void initYomob(String appId)
   {
      // Yomob calls from here on are thin forwards to AdManager under different method names, for
      // example createYomobVideo calls setupRewardVideo.
      AdManager.getInstance().init(appId);
   }

   public void createYomobBanner(int type, String spotId, float posX, float posY, float width, float height, float actW, float actH, float scrW, float scrH)
   {
      // Position, size and the act and scr width/height pairs reach AdManager unconverted and in
      // the same order.
      AdManager.getInstance().addBanner(type, spotId, posX, posY, width, height, actW, actH, scrW, scrH);
   }

   public void showYomobBanner(int type)
   {
      AdManager.getInstance().showBanner(type);
   }

   public void hideYomobBanner(int type)
   {
      AdManager.getInstance().hideBanner(type);
   }

   public void createYomobInterstitial(String videoId, String interstitialId, boolean reward)
   {
      AdManager.getInstance().setupInterstitial(videoId, interstitialId, reward);
   }

   public void showYomobInterstitial(boolean reward)
   {
      AdManager.getInstance().showInterstitial(reward);
   }

   public boolean isYomobInterstitialReady()
   {
      return AdManager.getInstance().canShowInterstitial();
   }

   public void createYomobVideo(String spotId)
   {
      AdManager.getInstance().setupRewardVideo(spotId);
   }

   public void showYomobVideo()
   {
      AdManager.getInstance().showRewardVideo();
   }

   public boolean isYomobVideoReady()
   {
      return AdManager.getInstance().isRewardVideoReady();
   }
   public void createMintegralBanner(int type, String spotId, float posX, float posY, float width, float height, float actW, float actH, float scrW, float scrH)
   {
      // The Mintegral banner takes the same ten arguments in the same order as the Yomob banner
      // and forwards them to MintegralManager unchanged.
      MintegralManager.getInstance().createBanner(type, spotId, posX, posY, width, height, actW, actH, scrW, scrH);
   }

   public void showYomobTestView()
   {
      // Only calls AdManager.checkInitialized; no view is opened in this class.
      AdManager.getInstance().checkInitialized();
   }

   public void showMintegralBanner(int type)
   {
      MintegralManager.getInstance().showBanner(type);
   }

   public void hideMintegralBanner(int type)
   {
      MintegralManager.getInstance().hideBanner(type);
   }

   public void initMintegral(String appId, String apkKey)
   {
      // The Mintegral methods that follow forward to MintegralManager one-to-one, with the same
      // arguments.
      MintegralManager.getInstance().init(appId, apkKey);
   }

   public void createMintegralInterstitial(String placementId, String unitId, boolean reward)
   {
      MintegralManager.getInstance().createInterstitial(placementId, unitId, reward);
   }

   public boolean isMintegralInterstitialReady()
   {
      return MintegralManager.getInstance().isInterstitialReady();
   }

   public void showMintegralInterstitial(boolean reward)
   {
      MintegralManager.getInstance().showInterstitial(reward);
   }

   public void createMintegralVideo(String unitId)
   {
      MintegralManager.getInstance().createVideo(unitId);
   }

   public boolean isMintegralVideoReady()
   {
      return MintegralManager.getInstance().isVideoReady();
   }

   public void showMintegralVideo()
   {
      MintegralManager.getInstance().showVideo();
   }

}
