/*
 * Loads, holds and shows Google Mobile Ads interstitial, app-open, banner and native ads, and logs
 * each outcome as an analytics event. initAds must run first, because it fills the static config
 * model and the native ranking map that every loader and picker reads. Each loader's failure
 * callback walks a tiered chain of unit IDs (top, high, default) on a no-fill error and counts
 * attempts in a static counter. The interstitial and app-open chains pause for 60 seconds after
 * MAX_RETRY_TIMES failures and then restart at the top tier. Loaded ads wait in instance fields
 * until a show method uses them, and dismissing a shown ad triggers a reload of the same tier.
 */
package com.belraria.videodownloader.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.belraria.videodownloader.MyApplication;
import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.ProgressDlg;
import com.belraria.videodownloader.viewmodel.DbViewModel;
import com.belraria.videodownloader.vo.PackageConfigModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shared through the lazy singleton in getInstance. The config model and the retry counters are
 * static, so every instance sees the same values.
 */
public class GoogleAdsUtils {

    public String TAG = "GoogleAdsUtils";

    /**
     * Non-null only between a successful interstitial load and that ad's dismissal.
     * isInterstitialAdLoaded and showFullAds test it to decide whether an ad is ready.
     */
    public InterstitialAd mInterstitialAd;

    /**
     * Counts interstitial load failures across the whole tier chain. It resets on a successful
     * load or when the 60-second wait ends.
     */
    public static int nRetryTimes;

    /**
     * Null until initAds parses the asset successfully. Every loader and picker dereferences it,
     * so none of them may run before that.
     */
    public static PackageConfigModel mPackageConfigModel;

    /**
     * The banner view is rebuilt by each loadMobBannerAds call that passes its stored-flag guard.
     */
    public AdView mAdView;

    /**
     * Values stored in nShowNativeType that mark which native list the last served ad came from.
     */
    public final int NATIVE_ADS_NORMAL = 0;
    public final int NATIVE_ADS_EXIT = 1;

    /**
     * Counts failures for the normal native chain. Only a successful load resets it, so once it
     * passes MAX_RETRY_TIMES, later loads get one request each and no automatic retry.
     */
    public static int nOriginRetryTimes;
    /**
     * Same failure count as above, for the exit native chain.
     */
    public static int mOriginRetryTimesForExit;
    /**
     * Failure limit shared by all chains. Interstitial and app-open loads wait on the 6th
     * consecutive failure, and native loads stop retrying on it.
     */
    public static final int MAX_RETRY_TIMES = 5;

    /**
     * Set by getUnifiedNativeAd and read by loadNextNativeAds to pick which slot to refill.
     */
    public static int nShowNativeType; //0: normal 1:exit

    /**
     * Replaced on every loadOpenAds call, so it only refers to the most recent request's callback.
     */
    public AppOpenAd.AppOpenAdLoadCallback loadCallback;
    /**
     * mAppOpenAd holds a loaded app-open ad until it is dismissed. mIsAppOpenAdShowing is true
     * from display until dismissal, which blocks a second show.
     */
    public AppOpenAd mAppOpenAd;
    public boolean mIsAppOpenAdShowing = false;
    /**
     * Unit ID of the last loaded app-open ad. Dismissal reloads this same tier. It stays empty
     * until the first success.
     */
    public String szOpenAdsId = "";
    /**
     * Counts app-open load failures. It resets on success or after the 60-second wait.
     */
    public static int nAppOpenRetryTimes;

    /**
     * Unit IDs of the ads currently held in each native list. They are written only on a load
     * success and serve as keys into dct_nativeAd_Sort.
     */
    public String szCurrentUnifiedNativedAdUnitId = "";
    public String szCurrentUnifiedNativeExitAdUnitId = "";

    /**
     * Each list is cleared before each add, so it holds zero or one ad, and a new load replaces
     * the old ad.
     */
    public AdLoader mAdLoader;
    public ArrayList<NativeAd> mArrayUnifiedNativeAds = new ArrayList<>();

    public AdLoader mAdLoaderForExit;
    public ArrayList<NativeAd> mArrayUnifiedNativeAdsForExit = new ArrayList<>();

    /**
     * Rank of each native unit ID, where lower is preferred. It interleaves the two slots: top
     * normal 0, top exit 1, high normal 2, high exit 3, exit default 4, normal default 5. If two
     * config IDs are equal, the later put wins.
     */
    public Map<String, Integer> dct_nativeAd_Sort = new HashMap<>();

    public static GoogleAdsUtils instance;

    public GoogleAdsUtils() {
        mArrayUnifiedNativeAds = new ArrayList<>();
        mArrayUnifiedNativeAdsForExit = new ArrayList<>();
        dct_nativeAd_Sort = new HashMap<>();
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static GoogleAdsUtils getInstance() {
        if (instance == null) {
            synchronized (GoogleAdsUtils.class) {
                if (instance == null) {
                    instance = new GoogleAdsUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Maps the current unit ID of the chosen slot to a tier event. Any ID that is neither top nor
     * high for that slot falls to TIER6 (normal) or TIER5 (exit).
     */
    private void firebaseLogAds(boolean isNormalSlot){
        if(isNormalSlot){
            if (szCurrentUnifiedNativedAdUnitId.equals(mPackageConfigModel.NATIVE_TOP_ADS)) {
                FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVEADS_DISPLAY_TIER1");
            } else if (szCurrentUnifiedNativedAdUnitId.equals(mPackageConfigModel.NATIVE_ADS_HIGH)) {
                FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVEADS_DISPLAY_TIER3");
            } else {
                FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVEADS_DISPLAY_TIER6");
            }
        } else {
            if (szCurrentUnifiedNativeExitAdUnitId.equals(mPackageConfigModel.NATIVE_ADS_TOP_FOR_EXIT)) {
                FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVEADS_DISPLAY_TIER2");
            } else if (szCurrentUnifiedNativeExitAdUnitId.equals(mPackageConfigModel.NATIVE_ADS_HIGH_FOR_EXIT)) {
                FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVEADS_DISPLAY_TIER4");
            } else {
                FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVEADS_DISPLAY_TIER5");
            }
        }
    }


    /**
     * Acts only when the stored full-ads show count reads exactly 1. The dialog appears only for a
     * non-finishing Activity context, because an AlertDialog needs an activity window.
     */
    private void showAfterFirstFullAdsClosed(Context context) {
        if (SpUtils.getFullAdsShowTimes() == 1) {

            FirebaseUtils.logEvent(context, "ADS_DIALOG_DISPLAY");

            String szOk = context.getResources().getString(R.string.ok_1).replace("!", "");
            // remove "!" from string
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.first_close_full_ads_msg)
                        .setPositiveButton(szOk,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        FirebaseUtils.logEvent(context, "ADS_DIALOG_CLICKOK");
                                    }
                                }
                        )
                        .create()
                        .show();
            }

        }
    }

    /**
     * Returns the best held native ad without removing it from its list, so repeated calls return
     * the same ad until a reload replaces it. It also records the source slot in nShowNativeType
     * and logs which case applied.
     */
    public NativeAd getUnifiedNativeAd(boolean isNormalSlot) {

        NativeAd ad;
        if (mArrayUnifiedNativeAds.size() > 0 && mArrayUnifiedNativeAdsForExit.size() > 0) {
            // Both current IDs must be keys in dct_nativeAd_Sort, or get returns null and unboxing
            // throws. Example: normal holds NATIVE_ADS_HIGH (rank 2) and exit holds
            // NATIVE_ADS_TOP_FOR_EXIT (rank 1). Since 2 < 1 is false, the exit ad is served. Equal
            // ranks also go to exit.
            if (dct_nativeAd_Sort.get(szCurrentUnifiedNativedAdUnitId) < dct_nativeAd_Sort.get(szCurrentUnifiedNativeExitAdUnitId)) {
                nShowNativeType = NATIVE_ADS_NORMAL;

                ad = mArrayUnifiedNativeAds.get(0);
                if(isNormalSlot){
                    FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVESLOT_NATIVE_HIGHER");
                } else {
                    FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVEEXITSLOT_NATIVE_HIGHER");
                }
                firebaseLogAds(true);

            } else {
                nShowNativeType = NATIVE_ADS_EXIT;

                ad = mArrayUnifiedNativeAdsForExit.get(0);
                if(isNormalSlot){
                    FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVESLOT_NATIVEEXIT_HIGHER");
                } else {
                    FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVEEXITSLOT_NATIVEEXIT_HIGHER");
                }
                firebaseLogAds(false);
            }

        } else if (mArrayUnifiedNativeAds.size() > 0) {
            nShowNativeType = NATIVE_ADS_NORMAL;

            ad = mArrayUnifiedNativeAds.get(0);
            if(isNormalSlot){
                FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVESLOT_NATIVE_ONLY");
            } else {
                FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVEEXITSLOT_NATIVE_ONLY");
            }
            firebaseLogAds(true);
        } else if (mArrayUnifiedNativeAdsForExit.size() > 0) {
            nShowNativeType = NATIVE_ADS_EXIT;

            ad = mArrayUnifiedNativeAdsForExit.get(0);
            if(isNormalSlot){
                FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVESLOT_NATIVEEXIT_ONLY");
            } else {
                FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVEEXITSLOT_NATIVEEXIT_ONLY");
            }
            firebaseLogAds(false);
        } else {
            // With both lists empty, this routes the next loadNextNativeAds call to the normal
            // loader and returns null.
            nShowNativeType = NATIVE_ADS_NORMAL;
            if(isNormalSlot) {
                FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVESLOT_NOTHING");
            } else {
                FirebaseUtils.logEvent(MyApplication.getContext(), "NATIVEEXITSLOT_NOTHING");
            }
            return null;
        }

        return ad;
    }

    /**
     * True if either slot holds an ad, meaning getUnifiedNativeAd would return non-null.
     */
    public boolean hasUnifiedNativeAds() {
        return mArrayUnifiedNativeAds.size() > 0 || mArrayUnifiedNativeAdsForExit.size() > 0;
    }

    /**
     * Reads the bundled package_config.json, builds the config model and the native ranking, then
     * initializes the ads SDK. Any exception (missing asset, bad JSON) is caught and printed. That
     * leaves the model as it was and skips MobileAds.initialize, because it comes after the parse.
     */
    public void initAds(Context context) {
        final Context mainContext = context;
        try {
            AssetManager am = context.getAssets();
            InputStream inputStream;
            inputStream = am.open("package_config.json");

            // The buffer is sized from available() and filled by a single read before the stream
            // is closed.
            byte[] readBytes = new byte[inputStream.available()];
            inputStream.read(readBytes);
            inputStream.close();
            String json = new String(readBytes);

            JSONObject root = new JSONObject(json);

            // The mapped model supplies every ad unit ID the loaders and pickers compare against.
            mPackageConfigModel = JsonToEntity.jsonToEntity(root, PackageConfigModel.class);

            // The ranks put each slot's top and high tiers ahead of both default tiers, with the
            // exit default ranked above the normal default.
            dct_nativeAd_Sort.put(mPackageConfigModel.NATIVE_TOP_ADS, 0);
            dct_nativeAd_Sort.put(mPackageConfigModel.NATIVE_ADS_TOP_FOR_EXIT, 1);
            dct_nativeAd_Sort.put(mPackageConfigModel.NATIVE_ADS_HIGH, 2);
            dct_nativeAd_Sort.put(mPackageConfigModel.NATIVE_ADS_HIGH_FOR_EXIT, 3);
            dct_nativeAd_Sort.put(mPackageConfigModel.NATIVE_ADS_FOR_EXIT, 4);
            dct_nativeAd_Sort.put(mPackageConfigModel.NATIVE_ADS_DEFAULT, 5);

            MobileAds.initialize(mainContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //full ads related start
    public boolean isInterstitialAdLoaded(){
        return (mInterstitialAd != null);
    }

    /**
     * Requests an interstitial for szNavId. On success it stores the ad for showFullAds. On
     * failure it steps down tiers, and after too many failures it waits and restarts at the top.
     * Example: top no-fill (count 1) goes to high, high no-fill (2) goes to default, and default
     * no-fill repeats default (3, 4, 5). The 6th failure waits 60 s, resets the count and reloads
     * top.
     */
    public void loadInterstitialAds(Context context, String szNavId) {


        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, szNavId, adRequest,
                new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // Handle the error
                        Log.i("DEBUGADS", "onAdFailedToLoad errorCode:" + loadAdError.getCode());

                        // The count runs across tiers and restarts, so it measures consecutive
                        // failures since the last success or wait.
                        nRetryTimes += 1;
                        if (nRetryTimes > MAX_RETRY_TIMES) {
                            FirebaseUtils.logEvent(context, "ADS_FULL_START_WAIT");

                            // The handler posts to the calling thread's looper. The restart runs
                            // 60,000 ms later with the counter cleared, so the chain begins again
                            // at the top tier.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nRetryTimes = 0;

                                    FirebaseUtils.logEvent(context, "ADS_FULL_STOP_WAIT");
                                    loadInterstitialAds(context, mPackageConfigModel.FULL_TOP_ADS);
                                }
                            }, 60000);

                            // Returning here skips the tier fallback below, so only the delayed
                            // restart is queued.
                            return;
                        }

                        // Only no-fill moves down a tier. Any non-top ID, including the default,
                        // falls to FULL_ADS_DEFAULT.
                        if (AdRequest.ERROR_CODE_NO_FILL == loadAdError.getCode()) {

                            if (mPackageConfigModel.FULL_TOP_ADS.equals(szNavId)) {
                                FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_TOP_FAIL");
                                loadInterstitialAds(context, mPackageConfigModel.FULL_ADS_HIGH);
                            } else {
                                FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_HIGH_FAIL");
                                loadInterstitialAds(context, mPackageConfigModel.FULL_ADS_DEFAULT);
                            }

                        } else {

                            FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_ADS_FAILED");
                            // Errors other than no-fill are only logged, with no reload. The chain
                            // then stays idle until something calls loadInterstitialAds again.
                            // Codes not matched here log only the general failure event.
                            switch (loadAdError.getCode()) {
                                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                    FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_ADS_FAILED_RET0");
                                    break;
                                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                    FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_ADS_FAILED_RET1");
                                    break;
                                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                    FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_ADS_FAILED_RET2");
                                    break;
                                case 8:
                                    FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_ADS_FAILED_RET8");
                                    break;
                                case 9:
                                    FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_ADS_FAILED_RET9");
                                    break;
                                default:
                                    break;
                            }

                        }

                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);

                        // Storing the ad makes isInterstitialAdLoaded true and lets showFullAds
                        // present it. Clearing the counter starts a fresh failure budget.
                        mInterstitialAd = interstitialAd;
                        nRetryTimes = 0;
                        Log.i("DEBUGADS", "onAdLoaded");

                        // Top and high units record the user as RICH for the full-ad level. Any
                        // other unit records POOR.
                        if (mPackageConfigModel.FULL_TOP_ADS.equals(mInterstitialAd.getAdUnitId())) {
                            FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_TOP_OK");
                            SpUtils.setUserAdsType(DbViewModel.PN_ADS_LEVEL_FULLAD, DbViewModel.PV_ADS_TYPE_USER_RICH);
                        } else if (mPackageConfigModel.FULL_ADS_HIGH.equals(mInterstitialAd.getAdUnitId())) {
                            FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_HIGH_OK");
                            SpUtils.setUserAdsType(DbViewModel.PN_ADS_LEVEL_FULLAD, DbViewModel.PV_ADS_TYPE_USER_RICH);
                        } else {
                            FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_DEF_OK");
                            SpUtils.setUserAdsType(DbViewModel.PN_ADS_LEVEL_FULLAD, DbViewModel.PV_ADS_TYPE_USER_POOR);
                        }


                        // Attached on load, so these events fire for whichever show call later
                        // presents this ad.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();


                                // The tier check reads mInterstitialAd, so it must run before the
                                // field is nulled below. The next load uses the same tier as the
                                // dismissed ad.
                                if (mPackageConfigModel.FULL_TOP_ADS.equals(mInterstitialAd.getAdUnitId())) {
                                    loadInterstitialAds(context, mPackageConfigModel.FULL_TOP_ADS);
                                    FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_NEXT_TOP");
                                } else if (mPackageConfigModel.FULL_ADS_HIGH.equals(mInterstitialAd.getAdUnitId())) {
                                    loadInterstitialAds(context, mPackageConfigModel.FULL_ADS_HIGH);
                                    FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_NEXT_HIGH");
                                } else {
                                    FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_NEXT_DEF");
                                    loadInterstitialAds(context, mPackageConfigModel.FULL_ADS_DEFAULT);
                                }

                                // After this, isInterstitialAdLoaded is false and showFullAds
                                // returns false until the reload above succeeds.
                                mInterstitialAd = null;

                                // Runs after each dismissal, but it only shows the dialog when the
                                // stored show count equals 1.
                                showAfterFirstFullAdsClosed(context);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Nothing is reset on a show failure, so mInterstitialAd keeps
                                // this ad and no reload is requested.
                                super.onAdFailedToShowFullScreenContent(adError);
                                // Called when fullscreen content failed to show.

                            }

                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();
                                // Called when an impression is recorded for an ad.
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                                // Called when fullscreen content is shown.
                                FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_DISPLAY");

                                // Records the display in SpUtils. showFirstFullScreenAds and
                                // showAfterFirstFullAdsClosed read stored show state through
                                // SpUtils getters.
                                SpUtils.setHasShowFullScreenAds();
                                SpUtils.setHasAutoShowFullScreenAds();
                                SpUtils.setFullAdsShowTimesAdded();
                            }

                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();
                                // Called when ad is clicked.
                                FirebaseUtils.logEvent(context, "ADS_INTERSTITIAL_CLICK");
                            }
                        });

                    }
                });
    }

    //full ads related end

    //banner ads related start
    public void loadMobBannerAds(final Context context) {
        // Skips the request when the stored flag is set. The flag is set right after the request
        // is issued, whatever its outcome.
        if (SpUtils.getAdBannerRequestSuccess()) return;


        FirebaseUtils.logEvent(context, "ADS_BANNER_REQ");

        mAdView = new AdView(context);

        // Fixed 300 by 50 size, not an adaptive size.
        AdSize adSize = new AdSize(300, 50);
        mAdView.setAdSize(adSize);
        mAdView.setAdUnitId(mPackageConfigModel.ADMOB_BANNER);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            // On failure the banner config is set to true, and onAdLoaded sets it to false.
            // showFirstFullScreenAds continues only when getBannerConfig() returns true.
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // Code to be executed when an ad request fails.
                SpUtils.setBannerConfig(true);

                if (AdRequest.ERROR_CODE_NO_FILL == loadAdError.getCode()) {
                    FirebaseUtils.logEvent(context, "ADS_BANNER_NOFILL");
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // Code to be executed when an ad finishes loading.
                SpUtils.setBannerConfig(false);
                FirebaseUtils.logEvent(context, "ADS_BANNER_LOADED");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        });

        // The view is not attached to any layout here; callers must add mAdView to their UI to
        // display it.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Set after loadAd is called rather than in onAdLoaded, so the guard above blocks later
        // requests even if this one fails.
        SpUtils.setAdBannerRequestSuccess();
    }

    //banner ads related end


    public void loadNextNativeAds(Context context, boolean isNormalSlot) {

        //当前使用的是哪种广告直接加载下一个，具体是哪种广告，由本地加载广告的具体逻辑去判断
        if (nShowNativeType == NATIVE_ADS_NORMAL) {
            // Refills the slot that getUnifiedNativeAd last served, starting from that slot's
            // current unit ID. The loader's own failure chain handles any fallback from there.
            this.loadOriginAdLoad(context, szCurrentUnifiedNativedAdUnitId);
        } else {
            this.loadOriginAdLoadForExit(context, szCurrentUnifiedNativeExitAdUnitId);
        }
    }

    //open ads related start
    public void loadOpenAds(Context context, String szNavId) {
        // Requests an app-open ad in portrait for szNavId and logs the tier. On success it stores
        // the ad for showOpenAdIfAvailable. On failure it steps down tiers and waits after
        // MAX_RETRY_TIMES failures.
        final Context mainContext = context;

        AdRequest request = new AdRequest.Builder().build();

        if (mPackageConfigModel.OPEN_ADS_TOP.equals(szNavId)) {
            FirebaseUtils.logEvent(mainContext, "OPENADS_TOP_REQ");
        } else if (mPackageConfigModel.OPEN_ADS_HIGH.equals(szNavId)) {
            FirebaseUtils.logEvent(mainContext, "OPENADS_HIGH_REQ");
        } else {
            FirebaseUtils.logEvent(mainContext, "OPENADS_DEF_REQ");
        }

        // Built fresh per call, so szNavId inside it is the unit ID this particular request used.
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        nAppOpenRetryTimes = 0;

                        // High and top units record RICH for the open-ad level. Any other unit
                        // records POOR.
                        if (mPackageConfigModel.OPEN_ADS_HIGH.equals(szNavId)) {

                            FirebaseUtils.logEvent(mainContext, "OPENADS_HIGH_GETOK");
                            SpUtils.setUserAdsType(DbViewModel.PN_ADS_LEVEL_OPENAD, DbViewModel.PV_ADS_TYPE_USER_RICH);
                        } else if (mPackageConfigModel.OPEN_ADS_TOP.equals(szNavId)) {

                            FirebaseUtils.logEvent(mainContext, "OPENADS_TOP_GETOK");
                            SpUtils.setUserAdsType(DbViewModel.PN_ADS_LEVEL_OPENAD, DbViewModel.PV_ADS_TYPE_USER_RICH);
                        } else {

                            FirebaseUtils.logEvent(mainContext, "OPENADS_DEF_GETOK");
                            SpUtils.setUserAdsType(DbViewModel.PN_ADS_LEVEL_OPENAD, DbViewModel.PV_ADS_TYPE_USER_POOR);
                        }

                        // Remembering the tier lets dismissal in showOpenAdIfAvailable reload the
                        // same unit.
                        szOpenAdsId = szNavId;
                        mAppOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);

                        // Failures 1 to 5 are handled below. The 6th waits 60 s, resets the count
                        // and restarts at OPEN_ADS_TOP. On no-fill, top goes to high, and high or
                        // any other ID goes to default, so default keeps retrying default. Other
                        // error codes are only logged, with no reload.
                        nAppOpenRetryTimes += 1;
                        if (nAppOpenRetryTimes <= MAX_RETRY_TIMES) {

                            if (AdRequest.ERROR_CODE_NO_FILL == loadAdError.getCode()) {
                                if (mPackageConfigModel.OPEN_ADS_TOP.equals(szNavId)) {
                                    FirebaseUtils.logEvent(mainContext, "ADS_OPENADS_GET_TOP_FAIL");
                                    loadOpenAds(mainContext, mPackageConfigModel.OPEN_ADS_HIGH);
                                } else if (mPackageConfigModel.OPEN_ADS_HIGH.equals(szNavId)) {
                                    FirebaseUtils.logEvent(mainContext, "ADS_OPENADS_GET_HIGH_FAIL");
                                    loadOpenAds(mainContext, mPackageConfigModel.OPEN_ADS_DEFAULT);
                                } else {
                                    FirebaseUtils.logEvent(mainContext, "ADS_OPENADS_GET_DEF_FAIL");
                                    loadOpenAds(mainContext, mPackageConfigModel.OPEN_ADS_DEFAULT);
                                }
                            } else {

                                FirebaseUtils.logEvent(context, "ADS_OPENADS_GET_ADS_FAILED");
                                switch (loadAdError.getCode()) {
                                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                        FirebaseUtils.logEvent(context, "ADS_OPENADS_GET_ADS_FAILED_RET0");
                                        break;
                                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                        FirebaseUtils.logEvent(context, "ADS_OPENADS_GET_ADS_FAILED_RET1");
                                        break;
                                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                        FirebaseUtils.logEvent(context, "ADS_OPENADS_GET_ADS_FAILED_RET2");
                                        break;
                                    case 8:
                                        FirebaseUtils.logEvent(context, "ADS_OPENADS_GET_ADS_FAILED_RET8");
                                        break;
                                    case 9:
                                        FirebaseUtils.logEvent(context, "ADS_OPENADS_GET_ADS_FAILED_RET9");
                                        break;
                                    default:
                                        break;
                                }

                            }
                        } else {
                            FirebaseUtils.logEvent(mainContext, "ADS_OPEN_START_WAIT");


                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nAppOpenRetryTimes = 0;

                                    FirebaseUtils.logEvent(mainContext, "ADS_OPEN_STOP_WAIT");
                                    loadOpenAds(mainContext, mPackageConfigModel.OPEN_ADS_TOP);
                                }
                            }, 60000);
                        }

                    }
                };

        // Any exception thrown synchronously by load is swallowed here, and the retry counter is
        // not touched.
        try {

            AppOpenAd.load(
                    context, szNavId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
        } catch (Exception e) {

        }
    }

    /**
     * Shows the held app-open ad on the given activity. It does nothing if an ad is already
     * showing or none is loaded.
     */
    public void showOpenAdIfAvailable(Activity activity) {
        // If the app open ad is already showing, do not show the ad again.
        if (mIsAppOpenAdShowing) {

            return;
        }

        if (mAppOpenAd != null) {
            Activity mainActivity = activity;

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {

                            // Clearing both fields lets the next show call proceed once a new ad
                            // arrives. The reload uses the tier recorded in szOpenAdsId.
                            mIsAppOpenAdShowing = false;
                            mAppOpenAd = null;

                            loadOpenAds(mainActivity, szOpenAdsId);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // A show failure leaves mIsAppOpenAdShowing false and keeps
                            // mAppOpenAd, so a later call can try the same ad again.
                            super.onAdFailedToShowFullScreenContent(adError);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {

                            mIsAppOpenAdShowing = true;

                            FirebaseUtils.logEvent(mainActivity, "OEPNADS_DISPLAY");
                        }
                    };

            // The callback is attached before show, so the display and dismissal events reach it.
            mAppOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            mAppOpenAd.show(mainActivity);
        }
    }


    //open ads related end

    // native ads related start

    public void loadOriginAdLoad(Context context, String szNavId) {
        // Builds a new loader for the normal native slot, replacing mAdLoader each call. On
        // success it swaps the held ad. On failure it retries up to MAX_RETRY_TIMES and then
        // stops, with no timed wait.
        AdLoader.Builder builder = new AdLoader.Builder(context, szNavId);
        final Context mainContext = context;

        mAdLoader = builder.forNativeAd(
                new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                        Log.i("MobileAdsService", "load origin ads finished");

                        // The ID is recorded only on success, so it always names the unit of the
                        // ad currently in the list. getUnifiedNativeAd ranks the slot by this ID.
                        szCurrentUnifiedNativedAdUnitId = szNavId;
                        nOriginRetryTimes = 0;

                        mArrayUnifiedNativeAds.clear();
                        mArrayUnifiedNativeAds.add(nativeAd);

                        // Top and high native units record RICH for the native level. Any other
                        // unit records POOR.
                        if (mPackageConfigModel.NATIVE_TOP_ADS.equals(szNavId)) {

                            FirebaseUtils.logEvent(mainContext, "ADS_NATIVE_HOME_GET_TOP_OK");
                            SpUtils.setUserAdsType(DbViewModel.PN_ADS_LEVEL_NATIVE, DbViewModel.PV_ADS_TYPE_USER_RICH);
                        } else if (mPackageConfigModel.NATIVE_ADS_HIGH.equals(szNavId)) {

                            FirebaseUtils.logEvent(mainContext, "ADS_NATIVE_HOME_GET_HIGH_OK");
                            SpUtils.setUserAdsType(DbViewModel.PN_ADS_LEVEL_NATIVE, DbViewModel.PV_ADS_TYPE_USER_RICH);
                        } else {

                            FirebaseUtils.logEvent(mainContext, "ADS_NATIVE_HOME_GET_DEF_OK");
                            SpUtils.setUserAdsType(DbViewModel.PN_ADS_LEVEL_NATIVE, DbViewModel.PV_ADS_TYPE_USER_POOR);
                        }
                    }
                }).withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();

                FirebaseUtils.logEvent(mainContext, "ADS_NATIVE_CLICK");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                super.onAdFailedToLoad(adError);

                // Retries while the count is at most 5. No-fill steps down: top goes to high, and
                // any other ID goes to default, so default repeats. Other errors retry the same
                // unit. Example: six straight failures stop the chain with the count at 6.
                nOriginRetryTimes += 1;
                if (nOriginRetryTimes <= MAX_RETRY_TIMES) {
                    Log.i(TAG, "加载原生广告失败，重试:" + nOriginRetryTimes + "errCode:" + adError.getCode());

                    if (AdRequest.ERROR_CODE_NO_FILL == adError.getCode()) {
                        if (mPackageConfigModel.NATIVE_TOP_ADS.equals(szNavId)) {
                            FirebaseUtils.logEvent(context, "ADS_NATIVE_GET_TOP_FAIL");
                            loadOriginAdLoad(context, mPackageConfigModel.NATIVE_ADS_HIGH);
                        } else {
                            FirebaseUtils.logEvent(context, "ADS_NATIVE_GET_HIGH_FAIL");
                            loadOriginAdLoad(context, mPackageConfigModel.NATIVE_ADS_DEFAULT);
                        }
                    } else {
                        FirebaseUtils.logEvent(context, "ADS_NATIVE_GET_ADS_FAILED");
                        loadOriginAdLoad(context, szNavId);
                    }
                }
            }
        }).build();

        mAdLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Exit-slot version of loadOriginAdLoad, with its own loader, list, counter and tier chain. On
     * success it also broadcasts ACTION_GET_EXIT_ADS_SUCCESS so receivers can react to the new
     * exit ad.
     */
    public void loadOriginAdLoadForExit(Context context, String szNavId) {
        AdLoader.Builder builder = new AdLoader.Builder(context, szNavId);
        final Context mainContext = context;


        mAdLoaderForExit = builder.forNativeAd(
                new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                        Log.i("MobileAdsService", "load origin ads finished");


                        szCurrentUnifiedNativeExitAdUnitId = szNavId;

                        FirebaseUtils.logEvent(mainContext, "ADS_NATIVE_EXITAPP_GET_OK");

                        mOriginRetryTimesForExit = 0;

                        mArrayUnifiedNativeAdsForExit.clear();
                        mArrayUnifiedNativeAdsForExit.add(nativeAd);

                        Intent intent = new Intent();
                        intent.setAction("ACTION_GET_EXIT_ADS_SUCCESS");
                        // The intent carries only an action, so any registered receiver whose
                        // filter matches that action gets it.
                        mainContext.sendBroadcast(intent);

                        // Only the plain exit unit records POOR. The top and high exit units
                        // record RICH.
                        if (mPackageConfigModel.NATIVE_ADS_FOR_EXIT.equals(szNavId)) {
                            SpUtils.setUserAdsType(DbViewModel.PN_ADS_LEVEL_LEVEL_NATIVE_EXIT, DbViewModel.PV_ADS_TYPE_USER_POOR);
                        } else {
                            SpUtils.setUserAdsType(DbViewModel.PN_ADS_LEVEL_LEVEL_NATIVE_EXIT, DbViewModel.PV_ADS_TYPE_USER_RICH);
                        }
                    }
                }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                super.onAdFailedToLoad(adError);

                mOriginRetryTimesForExit += 1;
                // Retries while the count is at most 5. On no-fill, top-for-exit goes to
                // high-for-exit, and any other ID goes to NATIVE_ADS_FOR_EXIT. Other errors retry
                // the same unit, and past the limit no further request is made.
                if (mOriginRetryTimesForExit <= MAX_RETRY_TIMES) {
                    Log.i(TAG, "加载原生广告失败，重试:" + mOriginRetryTimesForExit + "errCode:" + adError.getCode());

                    if (AdRequest.ERROR_CODE_NO_FILL == adError.getCode()) {
                        if (mPackageConfigModel.NATIVE_ADS_TOP_FOR_EXIT.equals(szNavId)) {
                            FirebaseUtils.logEvent(mainContext, "ADS_NATIVE_EXITAPP_GET_TOP_FAIL");
                            loadOriginAdLoadForExit(context, mPackageConfigModel.NATIVE_ADS_HIGH_FOR_EXIT);
                        } else {
                            FirebaseUtils.logEvent(mainContext, "ADS_NATIVE_EXITAPP_GET_HIGH_FAIL");
                            loadOriginAdLoadForExit(context, mPackageConfigModel.NATIVE_ADS_FOR_EXIT);
                        }
                    } else {
                        loadOriginAdLoadForExit(context, szNavId);
                    }
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();

                FirebaseUtils.logEvent(mainContext, "ADS_NATIVE_EXIT_CLICK");
            }

        }).build();

        mAdLoaderForExit.loadAd(new AdRequest.Builder().build());
    }
    //native ads related end

    public void showFirstFullScreenAds() {

        // Attempts one automatic interstitial when the stored auto-show flag is unset and
        // getBannerConfig() is true. Otherwise it only logs the exit events.
        FirebaseUtils.logEvent(MyApplication.getContext(), "SHOWFIRSTFULLSCREEN_FUNC");

        if (!SpUtils.getHasAutoShowFullScreenAds() && SpUtils.getBannerConfig()) {

            FirebaseUtils.logEvent(MyApplication.getContext(), "SHOWFIRSTFULLSCREEN_FUNC_ONE");

            // With a current activity, a progress dialog covers a 300 ms delay before the show.
            // Without one, it shows immediately.
            if(GlobalSetting.activityCurrent != null){
                FirebaseUtils.logEvent(MyApplication.getContext(), "SHOWFIRSTFULLSCREEN_WITH_DIALOG");

                final ProgressDlg progDlg = new ProgressDlg(GlobalSetting.activityCurrent);
                progDlg.showDialog();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progDlg.closeProgressDlg();
                        FirebaseUtils.logEvent(MyApplication.getContext(), "ADS_FULL_DISPLAY_PROACTIVE");
                        // The auto-show flag is set after showFullAds whether or not an ad was
                        // actually loaded to show.
                        showFullAds();
                        SpUtils.setHasAutoShowFullScreenAds();
                    }
                }, 300);
            } else{
                showFullAds();
                SpUtils.setHasAutoShowFullScreenAds();
                FirebaseUtils.logEvent(MyApplication.getContext(), "SHOWFIRSTFULLSCREEN_NO_DIALOG");
            }

        } else {
            FirebaseUtils.logEvent(MyApplication.getContext(), "SHOWFIRSTFULLSCREEN_FUNC_TWO");

            FirebaseUtils.logEvent(MyApplication.getContext(), "SHOWFIRSTFULLSCREEN_EXIT");
        }

    }

    /**
     * Returns true only when the app is in the foreground and an interstitial is held. The show
     * targets GlobalSetting.activityCurrent.
     */
    public boolean showFullAds() {

        if(GlobalSetting.isAppEnterBackground) return false;

        Log.i("DEBUGADS", "showAds entry");

        // The ad is not cleared here. The dismissal callback set in loadInterstitialAds clears it
        // and starts the next load.
        if (mInterstitialAd != null) {
            Log.i("DEBUGADS", "showAds real");


            mInterstitialAd.setImmersiveMode(false);
            mInterstitialAd.show(GlobalSetting.activityCurrent);
            return true;
        }
        return false;

    }
}
