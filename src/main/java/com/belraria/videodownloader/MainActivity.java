/*
 * Runs the home screen: a ViewPager of link-entry, browse and download pages, a flowing side
 * drawer, and either a top title strip or a bottom tab bar, chosen by the package configuration.
 * initData creates the shared page list and calls reInitFragment, which makes new page instances
 * and then calls initNavBar or initBottomTabbar; each of these installs a new MainAdapter that
 * reads that same list. Links arrive from share intents, notification extras, the clipboard check
 * after onResume and local broadcasts, and are routed through navUrlDownloadPageByUrl and the
 * navDownload overloads. Interstitial ads are shown around page changes, and mIsFromTitleClicked
 * is the state that tab clicks and the page-change listeners share so that a tab click does not
 * also trigger the ad shown on a swipe.
 */
package com.belraria.videodownloader;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.belraria.videodownloader.activity.HistoryActivity;
import com.belraria.videodownloader.activity.MultiplyPreviewActivity;
import com.belraria.videodownloader.activity.PrivateFolderActivity;
import com.belraria.videodownloader.activity.SettingActivity;
import com.belraria.videodownloader.activity.WebActivity;
import com.belraria.videodownloader.base.BaseFragment;
import com.belraria.videodownloader.base.BaseFragmentActivity;
import com.belraria.videodownloader.base.ProgressDlg;
import com.belraria.videodownloader.fragment.DownloadFragment;
import com.belraria.videodownloader.fragment.FacebookFragment;
import com.belraria.videodownloader.fragment.SettingFragment;
import com.belraria.videodownloader.fragment.UrlFragment;
import com.belraria.videodownloader.service.ClipboardMonService;
import com.belraria.videodownloader.thirdpackage.customview.TabLinearLayout;
import com.belraria.videodownloader.thirdpackage.customview.TabLinearLayout.ITabBarCallback;
import com.belraria.videodownloader.thirdpackage.customview.TabLinearLayout.TabItem;
import com.belraria.videodownloader.thirdpackage.drawerarrowdrawable.DrawerArrowDrawable;
import com.belraria.videodownloader.thirdpackage.flowingdrawer.ElasticDrawer;
import com.belraria.videodownloader.thirdpackage.flowingdrawer.FlowingDrawer;
import com.belraria.videodownloader.utils.FirebaseUtils;
import com.belraria.videodownloader.utils.GlobalSetting;
import com.belraria.videodownloader.utils.GoogleAdsUtils;
import com.belraria.videodownloader.utils.PackageConfigUtils;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.utils.StringUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.view.DialogExit;
import com.belraria.videodownloader.view.DialogHowDownload;
import com.belraria.videodownloader.view.MenuView;
import com.belraria.videodownloader.view.ViewUtils;
import com.belraria.videodownloader.viewmodel.DataViewModel;
import com.belraria.videodownloader.viewmodel.DbViewModel;
import com.belraria.videodownloader.vo.NotificationModel;
import com.belraria.videodownloader.vo.PushExtraParamsModel;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.xutils.x;

import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

@ContentView(R.layout.activity_main)
public class MainActivity extends BaseFragmentActivity {
    /**
     * Request code for the storage permission prompt, checked in onRequestPermissionsResult; 0x100
     * equals 256, the same number onActivityResult forwards to the URL page, though the two
     * callbacks are separate.
     */
    public final int PERMISSION_CODE_STORAGE = 0x100;
    @ViewInject(R.id.vp_pager)
    public ViewPager vp_pager;
    @ViewInject(R.id.magic_indicator)
    public MagicIndicator magic_indicator;
    @ViewInject(R.id.drawerlayout)
    public FlowingDrawer drawerlayout;
    @ViewInject(R.id.ll_menu)
    public LinearLayout ll_menu;
    @ViewInject(R.id.img_menu)
    public ImageView img_menu;
    @ViewInject(R.id.img_remove_ads)
    public ImageView img_remove_ads;
    @ViewInject(R.id.img_history)
    public ImageView img_history;
    @ViewInject(R.id.ll_et_container)
    public LinearLayout ll_et_container;
    @ViewInject(R.id.img_set)
    public ImageView img_set;
    @ViewInject(R.id.et_fb_url)
    public EditText et_fb_url;
    @ViewInject(R.id.tabBar)
    public TabLinearLayout tabBar;
    @ViewInject(R.id.img_nav_ins)
    public ImageView img_nav_ins;
    @ViewInject(R.id.tv_badge)
    public TextView tv_badge;
    @ViewInject(R.id.img_delete)
    public ImageView img_delete;
    @ViewInject(R.id.tv_cancel)
    public TextView tv_cancel;
    @ViewInject(R.id.ll_container_alpha)
    public View ll_container_alpha;
    /**
     * Replaced by a new instance on every page rebuild; other methods call its getItem to read the
     * page list by position.
     */
    public MainAdapter mAdapterMain;
    /**
     * When true, the title strip draws a red dot after the last page's title; it is cleared when
     * that page is selected or when hiddenRedDot is called.
     */
    public boolean mIsShowRedDot = false;
    public CommonNavigator mCommonNavigator;
    /**
     * Ordered page list shared by the adapter, the title navigator and every indexOf lookup; it is
     * cleared and refilled on each rebuild, so page positions can change between builds.
     */
    public ArrayList<BaseFragment> mArrayFragments;
    public FacebookFragment mFragmentFacebook;
    public UrlFragment mFragmentUrl;
    public DownloadFragment mFragmentDownload;
    public SettingFragment mFragmentSetting;
    public DialogExit mDialogExit;

    public DrawerArrowDrawable mDrawerArrowDrawable;
    /**
     * Tracks whether the drawer counts as open; refreshMenuStatus turns it into the arrow icon's
     * state and the visibility of the dimming overlay.
     */
    public boolean mIsFlip = false;
    public MenuView mMenuView;
    /**
     * Last clipboard link acted on, kept in the database under PN_CLIPBOARD_URL, so the same link
     * is not opened again on each resume or after a restart.
     */
    public String mszClipboardUrl = "";
    /**
     * True while the first-launch guide dialog is showing; onResume skips the clipboard check in
     * that time, and the dialog's dismiss callback runs the check instead.
     */
    public boolean mHasShowedGuider = false;
    public ProgressDlg mProgShowAds = null;

    /**
     * Set by title and tab clicks before the pager moves, so the page-change listener does not
     * show its own interstitial; that listener resets it on every selection.
     */
    public boolean mIsFromTitleClicked = false;
    /** The pages' change listener of the current build, replaced on each rebuild. */
    public ViewPager.OnPageChangeListener mPageChangeListener;
    /**
     * Set when the browse page is left out for new English-language users; setBarIcon applies it
     * last so the browse icon stays hidden on every page.
     */
    public boolean mIsAlwaysHiddenFbIcon = false;
    public long mMilSec = 0L;

    /**
     * Starts the activity from any context with a plain explicit intent and no extra flags.
     */
    public static void navThis(Context context) {
        Intent mIntent = new Intent(context, MainActivity.class);
        context.startActivity(mIntent);
    }

    @Override
    public void onCreateBefore() {
        // The theme is set in this hook, before the content view is built.
        setTheme(R.style.AppTheme);
    }

    @Override
    public void onBaseCreate() {
        // Fills every @ViewInject field from the layout named in @ContentView; all view access in
        // the rest of the class depends on this having run.
        x.view().inject(this);
    }

    @Override
    public void initControl() {

        // Ads are loaded only when the device language does not start with "zh"; the stored user
        // ad level selects which interstitial unit to request and which event to log.
        FirebaseUtils.logEvent(mCtx, "HOME_DISPLAY");

        if(!Locale.getDefault().getLanguage().startsWith("zh")) {
            PackageConfigUtils.isPackageMain();
            String adsType = SpUtils.getUserAdsType(DbViewModel.PN_ADS_LEVEL_FULLAD);
            if (DbViewModel.PV_ADS_TYPE_USER_RICH.equals(adsType)) {
                //高端用户
                GoogleAdsUtils.getInstance().loadInterstitialAds(this, GoogleAdsUtils.mPackageConfigModel.FULL_TOP_ADS);
                FirebaseUtils.logEvent(mCtx, "FULLADS_GET_USER_RICH");
            } else {
                //普通用户
                GoogleAdsUtils.getInstance().loadInterstitialAds(this, GoogleAdsUtils.mPackageConfigModel.FULL_ADS_HIGH);
                FirebaseUtils.logEvent(mCtx, "FULLADS_GET_USER_POOR");
            }
        }

        // Starts the background clipboard service when the OS version and the user setting allow
        // it, then makes an initial storage check that does not open directory selection.
        startClipboardService();

        checkPermission(false);
        mMenuView = new MenuView(mCtx, getWindow().getDecorView());
        // Each menu click resets the flip state and closes the drawer before acting, so the icon
        // and overlay match the closed drawer.
        mMenuView.init(new MenuView.IMenuItemOnClickedCallback() {
            @Override
            public void onItemClicked(MenuView.MENU_TYPE itemType) {
                mIsFlip = false;
                refreshMenuStatus();
                drawerlayout.toggleMenu();
                if (itemType == MenuView.MENU_TYPE.MT_HOW_TO_USE) {
                    vp_pager.setCurrentItem(0);
                    mFragmentUrl.showHowToUse(true);
                } else if (itemType == MenuView.MENU_TYPE.MT_TYPE_SELECT_DIR) {
                    // Directory selection asks for storage permission first; openDirSelected runs
                    // right away only when permission is already granted.
                    checkPermission(true);
                }
            }

            @Override
            public void onChangedDownloader() {
                // Switching downloaders rebuilds every page and notifies the title navigator so
                // the titles are redrawn.
                reInitFragment(true);
            }
        });

        mDrawerArrowDrawable = new DrawerArrowDrawable(getResources());
        mDrawerArrowDrawable.setStrokeColor(Color.WHITE);
        img_menu.setImageDrawable(mDrawerArrowDrawable);
        // The drawer is the screen width less 100dp; for example, if dip2px gives 300px for 100dp,
        // a 1080px-wide screen gets a 780px drawer.
        int mMenuSize = getResources().getDisplayMetrics().widthPixels - Utility.dip2px(mCtx, 100);
        drawerlayout.setMenuSize(mMenuSize);

        // Only the main package lets an edge swipe open the drawer; in other packages it opens
        // only through ll_menu or a menu action.
        if (PackageConfigUtils.isPackageMain()) {
            drawerlayout.setTouchMode(ElasticDrawer.TOUCH_MODE_BEZEL);
        } else {
            drawerlayout.setTouchMode(ElasticDrawer.TOUCH_MODE_NONE);
        }
        // The button flips the state first so that refreshMenuStatus draws the icon for the state
        // the drawer is moving to.
        ll_menu.setOnClickListener(v -> {
            mIsFlip = !mIsFlip;
            refreshMenuStatus();
            drawerlayout.toggleMenu();
        });

        drawerlayout.setOnDrawerStateChangeListener(new ElasticDrawer.OnDrawerStateChangeListener() {
            @Override
            public void onDrawerStateChange(int oldState, int newState) {
                // 抽屉打开时翻转菜单图标，关闭时还原
                if (newState == ElasticDrawer.STATE_OPEN || newState == ElasticDrawer.STATE_OPENING) {
                    mIsFlip = true;
                    refreshMenuStatus();
                } else if (newState == ElasticDrawer.STATE_CLOSED || newState == ElasticDrawer.STATE_CLOSING) {
                    mIsFlip = false;
                    refreshMenuStatus();
                }
            }

            @Override
            public void onDrawerSlide(float openRatio, int offsetPixels) {
            }
        });

        // The pager does not save or restore its own state, so after a recreation it starts on the
        // page set in code rather than a saved position that could point into a rebuilt list.
        vp_pager.setSaveEnabled(false);
        // This listener is added once and is never removed by a rebuild, unlike
        // mPageChangeListener; it hides the URL entry bar on every selection, shows it only on the
        // Facebook page, and tells the URL page when it is selected.
        vp_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Fragment fragment = mAdapterMain.getItem(position);
                if (ll_et_container != null)
                    ll_et_container.setVisibility(View.GONE);
                if (fragment instanceof UrlFragment) {
                    ((UrlFragment) fragment).onFragmentClicked();
                } else if (fragment instanceof FacebookFragment) {
                    if (ll_et_container != null)
                        ll_et_container.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        img_remove_ads.setOnClickListener(v -> {
        });
        img_history.setOnClickListener(v -> {
            // Opening history clears the badge; packages 3 and 4 open the private folder with no
            // ad, while the others go through the full-screen ad helper.
            setBadge(0);

            if(PackageConfigUtils.isPackage3() || PackageConfigUtils.isPackage4()){
                PrivateFolderActivity.navThis(mCtx);
            }else {
                ViewUtils.showFullAdsAndNav(mCtx, true, new ViewUtils.IOnAdsBeforeCallback() {
                    @Override
                    public void onAdsBefore() {
                        // The download page is detached before history opens; onResume attaches it
                        // again when the user returns.
                        getSupportFragmentManager().beginTransaction().detach(mFragmentDownload).commitAllowingStateLoss();
                        HistoryActivity.navThis(mCtx, null);
                    }

                    @Override
                    public void onAdsAfter() {

                    }
                });

            }
        });

        if (img_delete != null) {
            // Delete enters selection mode: the top icons are hidden, cancel takes their place and
            // the download page shows its bottom action bar.
            img_delete.setOnClickListener(v -> {
                //删除
                if (mFragmentDownload != null) {
                    img_nav_ins.setVisibility(View.GONE);
                    img_set.setVisibility(View.GONE);
                    img_delete.setVisibility(View.GONE);
                    tv_cancel.setVisibility(View.VISIBLE);
                    mFragmentDownload.showOrHiddenBottom(true);
                }
            });
        }
        if (tv_cancel != null) {
            tv_cancel.setOnClickListener(v -> {
                // Cancel reverses selection mode but leaves img_nav_ins hidden, which matches the
                // download page where that icon stays gone.
                if (mFragmentDownload != null) {
                    img_nav_ins.setVisibility(View.GONE);
                    img_set.setVisibility(View.VISIBLE);
                    img_delete.setVisibility(View.VISIBLE);
                    tv_cancel.setVisibility(View.GONE);
                    mFragmentDownload.showOrHiddenBottom(false);
                }
            });
        }
        if (img_set != null) {
            img_set.setOnClickListener(v -> {
                SettingActivity.navThis(mCtx);
            });
        }
        // The receiver listens for three in-app actions; RECEIVER_NOT_EXPORTED keeps it from
        // receiving broadcasts sent by other apps, and onDestroy unregisters it.
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("ACTION_START_DOWNLOAD_FB");
        localFilter.addAction("ACTION_REFRESH_BADGE");
        localFilter.addAction("ACTION_REMOVE_HISTORY_ITEM");
        ContextCompat.registerReceiver(this, mBroadcastRecv, localFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        img_nav_ins.setOnClickListener(v -> {
            ViewUtils.openFacebook(mCtx);
        });

        // The badge count is restored from preferences, so unread downloads stay marked across
        // restarts.
        setBadge(SpUtils.getBadgeCount());
        // On the launch where appLaunchTimes is 1, a loaded interstitial is shown right away
        // unless one was already auto-shown; otherwise only an event is logged.
        if (GlobalSetting.appLaunchTimes == 1) {
            if(!SpUtils.getHasAutoShowFullScreenAds()) {
                FirebaseUtils.logEvent(mCtx, "NO_FULLADS_SECONDLAUNCH");
                if (GoogleAdsUtils.getInstance().isInterstitialAdLoaded()) {
                    GoogleAdsUtils.getInstance().showFullAds();
                    FirebaseUtils.logEvent(mCtx, "NO_FULLADS_SECONDLAUNCH_DISPLAYAD");
                }
            }else{
                FirebaseUtils.logEvent(mCtx, "NO_FULLADS_SECONDLAUNCH_ELSE");
            }
        }
    }

    public void setCurrentFbUrl(String fbUrl) {
        // Fills the URL entry bar in the top area, when the layout has one.
        if (et_fb_url != null)
            et_fb_url.setText(fbUrl);
    }

    /**
     * 刷新菜单的样式
     */
    private void refreshMenuStatus() {
        // Parameter 1 or 0 puts the arrow drawable at one end of its animation; the overlay dims
        // the page content while the drawer counts as open.
        mDrawerArrowDrawable.setFlip(mIsFlip);
        mDrawerArrowDrawable.setParameter(mIsFlip ? 1 : 0);
        if (mIsFlip) {
            ll_container_alpha.setVisibility(View.VISIBLE);
        } else {
            ll_container_alpha.setVisibility(View.GONE);
        }
    }


    /**
     * From API 30 (R) on, the method returns before checking anything, so it neither prompts nor
     * opens directory selection there; below that a missing write grant leads to a prompt for both
     * write and read.
     */
    private void checkPermission(boolean flagSelectDir) {
        // 如果是android 11以上的直接pass掉
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return;
        }
        if (ContextCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_CODE_STORAGE);
        } else {
            if (flagSelectDir) {
                openDirSelected();
            }
        }
    }

    @Override
    public void initData() {
        // The list must exist before reInitFragment, which clears it and refills it.
        mArrayFragments = new ArrayList<>();
        reInitFragment(false);
        //处理通知数据
        navPreviewByNotify(mIntent);
        String szMergeUrl = SpUtils.getMergeVideoUrl();
        if (!TextUtils.isEmpty(szMergeUrl)) {
            // The stored merge URL is cleared before it is reported, so a failure during reporting
            // cannot make it report again on the next launch.
            SpUtils.setMergeVideoUrl("");
            Bundle params = new Bundle();
            params.putString("url", szMergeUrl);
            FirebaseUtils.logEvent(mCtx, "ERROR_CRASH_LOG", params);
             // The failing URL is sent from a new background thread so the network work stays off
             // the UI thread.
             new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DataViewModel.sharedInstance().resolveFailUrl(szMergeUrl, 3, Utility.getAppVersion(mCtx));
                                    }
                                }).start();
        }
        firebaseMsg();
        // Restores the last handled clipboard link so that clipboardMonitor skips it after a
        // restart.
        mszClipboardUrl = DbViewModel.sharedInstance().getParamValue(DbViewModel.PN_CLIPBOARD_URL);
        if (PackageConfigUtils.isPackage1()) {
            // Package 1 shows the how-to guide on the first launch only; the clipboard check is
            // put off until the guide is dismissed, and mHasShowedGuider blocks onResume's check
            // until then.
            if (GlobalSetting.appLaunchTimes == 0 && !mHasShowedGuider) {
                mHasShowedGuider = true;
                ViewUtils.showHowToDownload(true, getSupportFragmentManager(), new DialogHowDownload.IOnDismissCallback() {
                    @Override
                    public void dismiss() {
                        delayCheckClipboardMonitor();
                        mHasShowedGuider = false;
                    }
                });
            }
        }
    }

    private void firebaseMsg() {
        // Fetches the messaging token only to log the outcome; the token is neither stored nor
        // sent anywhere in this class.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // 不在日志中输出令牌本身
                        Log.i("MainActivity", "FCM registration token fetched");
                    }
                });
    }

    private void initNavBar() {
        // Page sets: the main package gets URL and Facebook; package 3 gets URL, Facebook and
        // Download; package 2 gets the same unless the user is new and the language is English, in
        // which case Facebook is left out and its icon is hidden for good.
        if (PackageConfigUtils.isPackageMain()) {
            mArrayFragments.add(mFragmentUrl);
            mArrayFragments.add(mFragmentFacebook);
        } else if (PackageConfigUtils.isPackage2() || PackageConfigUtils.isPackage3()) {
            mArrayFragments.add(mFragmentUrl);
            if (PackageConfigUtils.isPackage3()) {
                mArrayFragments.add(mFragmentFacebook);
            } else {
                if (Locale.getDefault().getLanguage().startsWith("en") && SpUtils.isNewUser()) {
                    img_nav_ins.setVisibility(View.GONE);
                    mIsAlwaysHiddenFbIcon = true;
                }else{
                    mArrayFragments.add(mFragmentFacebook);
                }
            }
            mArrayFragments.add(mFragmentDownload);
        }
        mCommonNavigator = new CommonNavigator(mCtx);
        // Adjust mode spreads the titles evenly across the strip's width instead of letting it
        // scroll.
        mCommonNavigator.setAdjustMode(true);
        mCommonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mArrayFragments.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerTitleView colorTransitionPagerTitleView = new ColorTransitionPagerTitleView(context);
                colorTransitionPagerTitleView.setNormalColor(Color.parseColor("#99ffffff"));
                colorTransitionPagerTitleView.setSelectedColor(Color.parseColor("#ffffff"));
                // Titles are read from the list at draw time, so calling notifyDataSetChanged on
                // the navigator picks up the current list and the red-dot flag.
                String title = mArrayFragments.get(index).getTitle();
                if (PackageConfigUtils.isPackageMain()) {
                    title = title.toUpperCase();
                }
                colorTransitionPagerTitleView.setText(title);
                if (mIsShowRedDot && index == mArrayFragments.size() - 1) {
                    // The dot is the last character: for the title "History" the text becomes
                    // "History ●", length 9, so the red, 8dp, superscript spans cover index 8 to
                    // 9.
                    String finalTitle = title + " \u25CF";
                    int start = finalTitle.length() - 1;
                    int end = finalTitle.length();
                    SpannableString vString = new SpannableString(finalTitle);
                    vString.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    vString.setSpan(new AbsoluteSizeSpan(Utility.dip2px(MainActivity.this.mCtx, 8)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    vString.setSpan(new SuperscriptSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    colorTransitionPagerTitleView.setText(vString);
                }
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks the change as a title click so onPageSelected does not show a
                        // second ad on top of the one showAdsAndDelayVp may show.
                        mIsFromTitleClicked = true;
                        showAdsAndDelayVp(index);
                    }
                });
                return colorTransitionPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // Package 2 uses a fixed 26dp line with 4dp rounded ends; the others stretch the
                // line to the title's edges.
                if (PackageConfigUtils.isPackage2()) {
                    indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                    indicator.setLineWidth(Utility.dip2px(mCtx, 26));
                    indicator.setRoundRadius(Utility.dip2px(mCtx, 4));
                } else {
                    indicator.setMode(LinePagerIndicator.MODE_MATCH_EDGE);
                }
                indicator.setColors(Color.WHITE);
                return indicator;
            }
        });
        magic_indicator.setNavigator(mCommonNavigator);
        // Binding keeps the indicator's position in step with the pager's scrolling and selection.
        ViewPagerHelper.bind(magic_indicator, vp_pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed; the other
        // pages stay at most started.
        mAdapterMain = new MainAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        vp_pager.setAdapter(mAdapterMain);
        // A limit of 3 keeps up to three pages on each side alive, so with the at most four pages
        // built here no page is destroyed by swiping.
        vp_pager.setOffscreenPageLimit(3);
        // The previous build's listener is removed before the new one is stored, so rebuilds do
        // not stack listeners that each show an ad.
        vp_pager.removeOnPageChangeListener(mPageChangeListener);
        vp_pager.addOnPageChangeListener(mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                Fragment fragment = mAdapterMain.getItem(position);

                // On a swipe with a loaded ad, the new page is hidden, the ad is shown and the
                // page is shown again 300ms later; setBarIcon also shows it, for package 2.
                if (!mIsFromTitleClicked && GoogleAdsUtils.getInstance().isInterstitialAdLoaded() ) {
                    getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
                    GoogleAdsUtils.getInstance().showFullAds();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getSupportFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
                        }
                    }, 300);

                }

                mIsFromTitleClicked = false;
                // Reaching the last page counts as seeing it, so the red dot is cleared and the
                // titles redrawn.
                if (position == mArrayFragments.size() - 1) {
                    mIsShowRedDot = false;
                    mCommonNavigator.notifyDataSetChanged();
                }
                if (PackageConfigUtils.isPackage2()) {
                    setBarIcon(position);
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        vp_pager.setCurrentItem(0);
    }

    private void initBottomTabbar() {
        // Tabs and pages are added in the same order, so a tab's index is also its pager position:
        // Home, then Browse if present, History, and Settings for package 4.
        mArrayFragments.clear();
        tabBar.clearAllTab();
        TabItem tabFirst = new TabItem(mCtx);
        tabFirst.szTextDesc = getResources().getString(R.string.home);
        tabFirst.nRsidNormal = R.mipmap.tab_bar_1_n;
        tabFirst.nRsidPressed = R.mipmap.tab_bar_1_p;
        tabBar.addTab(tabFirst);
        mArrayFragments.add(mFragmentUrl);

        if (PackageConfigUtils.isPackage1()) {
            // Same new-English-user rule as in initNavBar: the Browse tab and page are left out
            // and the browse icon is hidden for good.
            if (Locale.getDefault().getLanguage().startsWith("en") && SpUtils.isNewUser()) {
                img_nav_ins.setVisibility(View.GONE);
                mIsAlwaysHiddenFbIcon = true;
            } else {
                TabItem tabSecond = new TabItem(mCtx);
                tabSecond.szTextDesc = getResources().getString(R.string.browse);
                tabSecond.nRsidNormal = R.mipmap.tab_bar_2_n;
                tabSecond.nRsidPressed = R.mipmap.tab_bar_2_p;
                tabBar.addTab(tabSecond);
                mArrayFragments.add(mFragmentFacebook);
            }
        } else {
            TabItem tabSecond = new TabItem(mCtx);
            tabSecond.szTextDesc = getResources().getString(R.string.browse);
            tabSecond.nRsidNormal = R.mipmap.tab_bar_2_n;
            tabSecond.nRsidPressed = R.mipmap.tab_bar_2_p;
            tabBar.addTab(tabSecond);
            mArrayFragments.add(mFragmentFacebook);
        }
        TabItem tabThird = new TabItem(mCtx);

        tabThird.szTextDesc = getResources().getString(R.string.history);
        tabThird.nRsidNormal = R.mipmap.tab_bar_3_n;
        tabThird.nRsidPressed = R.mipmap.tab_bar_3_p;
        tabBar.addTab(tabThird);
        mArrayFragments.add(mFragmentDownload);
        if (PackageConfigUtils.isPackage4()) {
            mFragmentSetting = new SettingFragment();
            TabItem tabFour = new TabItem(mCtx);
            tabFour.szTextDesc = getResources().getString(R.string.menu_settings);
            tabFour.nRsidNormal = R.mipmap.tab_bar_4_n;
            tabFour.nRsidPressed = R.mipmap.tab_bar_4_p;
            tabBar.addTab(tabFour);
            mArrayFragments.add(mFragmentSetting);
        }
        tabBar.setInitData(getSupportFragmentManager(), R.id.fl_content);
        tabBar.addFragment(1);
        tabBar.addFragment(2);
        tabBar.setSelectIndex(0);
        // Only onItemClickedCustom does work; it handles tab taps through the full-screen ad
        // helper.
        tabBar.setTabBarCallback(new ITabBarCallback() {
            @Override
            public void onItemClicked(TabItem tabItem) {

            }

            @Override
            public void onItemClickedCustom(final TabItem tabItem) {
                // The flag is set even when the current tab is tapped again, and stays set until
                // the next onPageSelected resets it.
                mIsFromTitleClicked = true;
                if (tabItem == tabBar.getCurrentTabItem()) {
                    return;
                }
                int position = vp_pager.getCurrentItem();
                BaseFragment fragment = mArrayFragments.get(position);
                ViewUtils.showFullAdsAndNav(mCtx, true, new ViewUtils.IOnAdsBeforeCallback() {
                    @Override
                    public void onAdsBefore() {

                    }

                    @Override
                    public void onAdsAfter() {
                        // The tab and pager move only after the ad step, so the new page appears
                        // once the ad has been dealt with.
                        tabBar.setBottomSelected(tabItem);
                        vp_pager.setCurrentItem(tabBar.getSelectIndex(tabItem));
                    }
                });
            }
        });
        // The bottom-tab layout uses the same pager and adapter type as the title strip, only the
        // selector differs, so a single page list serves both.
        mAdapterMain = new MainAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        vp_pager.setAdapter(mAdapterMain);
        vp_pager.setOffscreenPageLimit(3);
        vp_pager.removeOnPageChangeListener(mPageChangeListener);
        vp_pager.addOnPageChangeListener(mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Fragment fragment = mAdapterMain.getItem(position);

                // Same swipe-ad rule as the title-strip build: hide the page, show the ad, show
                // the page again after 300ms.
                if (!mIsFromTitleClicked && GoogleAdsUtils.getInstance().isInterstitialAdLoaded() ) {
                    getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
                    GoogleAdsUtils.getInstance().showFullAds();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getSupportFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
                        }
                    }, 300);

                }

                mIsFromTitleClicked = false;

                // Every selection in this layout updates the tab highlight and the top icons.
                setBarIcon(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public DownloadFragment getDownloadFragment() {
        // Returns the current instance, which is replaced on each rebuild, so callers should not
        // keep it across one.
        return mFragmentDownload;
    }

    private void initInstagramDownload() {
        // Adds the URL and download pages only when the running package name equals this fixed id.
        if ("com.instagram.video.downloader.story.saver.photo.downloader.videodownload.photodownload".equals(getPackageName())) {
            mArrayFragments.add(mFragmentUrl);
            mArrayFragments.add(mFragmentDownload);
        }
    }

    public void hiddenRedDot() {
        // mCommonNavigator is created only in initNavBar, so this needs the title-strip layout to
        // have been built.
        mIsShowRedDot = false;
        mCommonNavigator.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denied first permission shows an error toast; firstLaunch then runs for any result,
        // and the superclass still gets the callback.
        if (requestCode == PERMISSION_CODE_STORAGE && grantResults.length > 0 && PackageManager.PERMISSION_DENIED == grantResults[0]) {
            Utility.toastMakeError(mCtx, StringUtils.getRsString(mCtx, "store_grant_fail"));
        }
        firstLaunch();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private void openDirSelected() {
    }

    @Override
    public void onResume() {
        // onResume reattaches the download page, opens any pending push link, and checks the
        // clipboard unless the first-launch guide is showing.
        super.onResume();
        // Opening history detaches the download page; coming back attaches it again.
        if (mFragmentDownload != null && mFragmentDownload.isDetached()) {
            getSupportFragmentManager().beginTransaction().attach(mFragmentDownload).commitAllowingStateLoss();
        }
        handleFCMNotify();
        if (!mHasShowedGuider) {
            delayCheckClipboardMonitor();
        }
    }

    private void delayCheckClipboardMonitor() {
        // Runs the clipboard check 50ms later on the main thread, not right inside onResume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clipboardMonitor();
            }
        }, 50);
    }

    private void firstLaunch() {
        // Logs the device language once, on the first launch, and then records that the first
        // launch is done.
        if (SpUtils.isFirstLuanch(mCtx)) {
            String lang = Locale.getDefault().getLanguage(); //获取当前系统语言
            FirebaseUtils.logEvent(mCtx, "APP_LANGUAGE_" + lang);
            mCtx.getResources().getDisplayMetrics();
            SpUtils.setNotFirstLuanch(mCtx);
        }
    }

    private void handleFCMNotify() {
        // A push payload left in GlobalSetting opens its link in WebActivity; it is cleared
        // afterwards so it opens only once, and the open ad is blocked for this return.
        if (GlobalSetting.pushExtraParamsModel != null) {
            PushExtraParamsModel pushExtraParamsModel = GlobalSetting.pushExtraParamsModel;
            WebActivity.navThis(mCtx, pushExtraParamsModel.url, pushExtraParamsModel.title);
            GlobalSetting.isCanShowOpenAds = false;
            GlobalSetting.pushExtraParamsModel = null;
        }
    }

    private void startClipboardService() {
        // The monitor service is started only below API 29 (Q) and only when the user has turned
        // clipboard monitoring on; errors from startService are caught and printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return;
        }
        boolean isMon = SpUtils.getIsMonClipboard();
        if (!isMon) {
            return;
        }
        GlobalSetting.isClipMonServiceRunning = true;
        Intent monitorIntent = new Intent(mCtx, ClipboardMonService.class);
        try {
            startService(monitorIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void test() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                VideoHistoryModel model = new VideoHistoryModel();
                model.video_url = "http://vfx.mtime.cn/Video/2019/03/09/mp4/190309153658147087.mp4";
                model.media_type = VideoHistoryModel.MEDIA_TYPE_MP4;
                model.title = "\u60ca\u5947\u961f\u957f.mp4";
            }
        }, 5000);
    }

    public BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        // Handles the three actions registered in initControl: start a download, bump the badge,
        // or remove an item from the URL page's recent list.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_START_DOWNLOAD_FB".equals(intent.getAction())) {
                //打开了下载页面
                try {
                    // A missing or wrongly typed extra throws inside the try and becomes a
                    // download-error toast instead of a crash.
                    VideoHistoryModel videoInfo = (VideoHistoryModel) intent.getSerializableExtra("videoInfo");
                    if (videoInfo != null) {
                        navDownload(videoInfo);
                    }
                } catch (Exception ex) {
                    Utility.toastMakeError(mCtx, context.getResources().getString(R.string.download_error));
                }
            } else if ("ACTION_REFRESH_BADGE".equals(intent.getAction())) {
                // setBadge adds to the current count, so each broadcast raises the badge by one.
                setBadge(1);
            } else if ("ACTION_REMOVE_HISTORY_ITEM".equals(intent.getAction())) {
                VideoHistoryModel videoInfo = (VideoHistoryModel) intent.getSerializableExtra("videoHistory");
                if (videoInfo != null) {
                    mFragmentUrl.removeLastestItemView(videoInfo);
                }
            }
        }
    };

    public ServiceConnection mServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void clipboardMonitor() {

        boolean navResult = false;
        // Reads only the first clip item, with line breaks removed, so a link copied as text with
        // a trailing newline still matches WEB_URL.
        ClipboardManager clipboardManager = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE));
        if (clipboardManager.hasPrimaryClip()) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                ClipData.Item item = clipData.getItemAt(0);
                String url = Utility.getSafeString(item.getText());
                url = url.replace("\n", "");
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    if (Utility.isSupportUrl(url)) {
                        // A link equal to the last handled one is skipped; a new one is stored in
                        // memory and in the database before anything else, so it is handled at
                        // most once.
                        if (!url.equals(mszClipboardUrl)) {
                            mszClipboardUrl = url;
                            DbViewModel.sharedInstance().updateSystemParam(DbViewModel.PN_CLIPBOARD_URL, mszClipboardUrl);
                            // When the app was opened from the notification, the URL box is
                            // cleared first so the new link replaces any old text.
                            if (GlobalSetting.isFromNotifyClick) {
                                if (mFragmentUrl != null) {
                                    mFragmentUrl.setTextUrl("");
                                }
                            }
                            // Only links not already in the download history open the download
                            // page; a repeated link from the notification gets a toast instead.
                            if (!DbViewModel.sharedInstance().hasBeenDownloaded(url)) {
                                //是剪贴板新url,并且没有已经被下载过
                                navResult = navUrlDownloadPageByUrl(url);
                            } else {
                                if(GlobalSetting.isFromNotifyClick){
                                    Utility.toastMakeError(mCtx, getResources().getString(R.string.video_has_downloaded));
                                }
                            }
                        }
                        // The notification flag is cleared whenever a supported link is read, new
                        // or not.
                        GlobalSetting.isFromNotifyClick = false;
                    }
                }
            }
        }
        // 没有自动跳转下载时展示开屏广告
        if ((!navResult) && SpUtils.getIsShowedRate()) {
            if (GlobalSetting.isCanShowOpenAds) {
                GoogleAdsUtils.getInstance().showOpenAdIfAvailable(this);
                GlobalSetting.isCanShowOpenAds = false;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in order: open dialogs on the URL or download page swallow it, a page
        // other than the first returns to page 0, and then the exit dialog is used when a native
        // ad is ready.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mFragmentUrl.isShowingDownloadDialog()) {
                return true;
            }
            if (mFragmentDownload.isShowingMenuMoreDialog()) {
                return true;
            }
            if (vp_pager.getCurrentItem() != 0) {
                vp_pager.setCurrentItem(0);
                return true;
            }
            if (GoogleAdsUtils.getInstance().hasUnifiedNativeAds()) {
                FirebaseUtils.logEvent(mCtx, "ADS_NATIVE_EXITAPP_DISPLAY");
                // The first back press shows the exit dialog; a second press while it is showing
                // dismisses it and goes to the home screen rather than finishing.
                if (mDialogExit == null || !mDialogExit.isShowing()) {
                    mDialogExit = new DialogExit(mCtx);
                    mDialogExit.showDialogView(getWindow().getDecorView());
                    return true;
                } else {
                    mDialogExit.dismiss();
                    navHome();
                    return true;
                }

            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void navHome() {
        // Sends the app to the background through the home intent; if no activity can take it, the
        // activity finishes instead.
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        } catch (Exception ex) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that initControl registered.
        unregisterReceiver(mBroadcastRecv);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent before it is routed.
        setIntent(intent);
        navPreviewByNotify(intent);
    }

    /**
     * Pages come straight from mArrayFragments, so getItem returns the same instances the activity
     * holds in its fields.
     */
    public class MainAdapter extends FragmentStatePagerAdapter {
        public MainAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes every notifyDataSetChanged throw away and rebuild all current
            // pages, which is why reInitFragment avoids a needless refresh.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mArrayFragments.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mArrayFragments.get(position);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mArrayFragments.get(position).getTitle();
        }
    }

    private void navPreviewByNotify(Intent intent) {
        // A "params" extra means a notification: ACTION_NAV_DOWNLOAD jumps to the download page,
        // and ACTION_PLAY_VIDEO looks up the local file for the history id and opens the preview;
        // with no such extra, the shared text is tried as a link.
        NotificationModel notificationModel = (NotificationModel) intent.getSerializableExtra("params");
        if (notificationModel != null) {
            if (NotificationModel.ACTION_NAV_DOWNLOAD.equals(notificationModel.action)) {
                int nFragmentIndex = mArrayFragments.indexOf(mFragmentDownload);
                vp_pager.setCurrentItem(nFragmentIndex);
            } else if (NotificationModel.ACTION_PLAY_VIDEO.equals(notificationModel.action)) {
                VideoHistoryModel videoHistoryModel = (VideoHistoryModel) notificationModel.objParam;
                videoHistoryModel.local_file_path = DbViewModel.sharedInstance().queryLocalVideoPath(videoHistoryModel.history_id);
                MultiplyPreviewActivity.navThis(mCtx, videoHistoryModel);
            }
        } else {
            String szSharedUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
            urlFromShared(szSharedUrl);
        }
    }

    /**
     * 外来分享数据
     */
    private void urlFromShared(String url) {
        // Empty or null shared text is ignored; a supported link goes to the URL page, and any
        // other text gets a toast.
        if (TextUtils.isEmpty(url)) return;
        if (Utility.isSupportUrl(url)) {
            FirebaseUtils.logEvent(mCtx, "HOME_DISPLAY_SHAREINTENT");
            navUrlDownloadPageByUrl(url);
        } else {
            Utility.toastMakeError(mCtx, StringUtils.getRsString(mCtx, "cant_regonized_urladdr"));
        }
    }

    private boolean navUrlDownloadPageByUrl(String url) {
        // The link is handed to the URL page first, and the pager moves there only when the
        // download list is empty; analysis starts either way and the method always returns true.
        mFragmentUrl.propertySharedUrl = url;
        int nFragmentIndex = mArrayFragments.indexOf(mFragmentUrl);
        if (mFragmentDownload.isDownloadListIsEmpty()) {
            vp_pager.setCurrentItem(nFragmentIndex);
        }
        mFragmentUrl.toAnalysisUrl(true);
        return true;
    }

    private void requestWriteStorePermission() {
        // Asks for both write and read; the result comes back in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_CODE_STORAGE);
    }

    private boolean isWriteStorePermission() {
        // API 30 and above count as granted, matching checkPermission, which makes no check there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        return ContextCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 图文,列表的下载
     */
    public void navDownload(List<VideoHistoryModel> videoList) {
        // Without permission, the user is prompted and the list is not queued, so the caller must
        // start the download again once access is granted.
        if (isWriteStorePermission()) {
            mFragmentDownload.insertAndDownloadJpg(videoList);
            navDownload();
        } else {
            requestWriteStorePermission();
        }
    }

    /**
     * 从外部下载
     */
    public void navDownload(VideoHistoryModel videoInfo) {
        // Same as the two-argument form with no red dot.
        navDownload(videoInfo, false);
    }

    /**
     * 从外部下载
     */
    public void navDownload(VideoHistoryModel videoInfo, boolean isShowRedDot) {
        // The red-dot flag is set before navDownload redraws the titles, so the dot shows on the
        // last title at once.
        if (isWriteStorePermission()) {
            mIsShowRedDot = isShowRedDot;
            mFragmentDownload.insertAndDownload(videoInfo);
            navDownload();
        } else {
            requestWriteStorePermission();
        }
    }

    private void navDownload() {
        // Redraws the titles; the navigator is null in bottom-tab builds, which have no title
        // strip.
        if (mCommonNavigator != null)
            mCommonNavigator.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only RESULT_OK results are routed: 256 goes to the URL page, 263 is received with no
        // action, and 4096 opens the URL page's current text in the browse page.
        if (resultCode == RESULT_OK) {
            if (requestCode == 256) {
                mFragmentUrl.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 263) {
                //ins权限回来
            } else if (requestCode == 4096) {
                switchBrowseAndGo(mFragmentUrl.getTextUrl());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isUrlFragmentVisibile() {
        // True when the page at the pager's current position is the URL page, read through the
        // adapter's list.
        return mAdapterMain.getItem(vp_pager.getCurrentItem()) instanceof UrlFragment;
    }

    public boolean isDownloadFragmentVisibile() {
        return mAdapterMain.getItem(vp_pager.getCurrentItem()) instanceof DownloadFragment;
    }

    public void showRedDot() {
        // Like hiddenRedDot, this needs mCommonNavigator, so it only works after initNavBar.
        mIsShowRedDot = true;
        mCommonNavigator.notifyDataSetChanged();
    }

    private void reInitFragment(boolean isNeedRefreshAdapter) {
        // New page instances are made on every call; the old ones stay only in the fragment
        // manager, and code holding the previous fields now points at stale pages.
        mArrayFragments.clear();
        mFragmentUrl = new UrlFragment();
        mFragmentFacebook = new FacebookFragment();
        mFragmentDownload = new DownloadFragment();
        // In the main package the nav bar holds only the URL and Facebook pages. The download
        // fragment is therefore added here without a view under its own tag, so it still lives in
        // the FragmentManager, in place of the one an earlier build added.
        if (PackageConfigUtils.isPackageMain()) {
            FragmentTransaction ftDownload = getSupportFragmentManager().beginTransaction();
            Fragment added = getSupportFragmentManager().findFragmentByTag("DOWNLOAD_ADDED");
            if (added != null) ftDownload.remove(added);
            ftDownload.add(mFragmentDownload, "DOWNLOAD_ADDED").commitAllowingStateLoss();
        }
        if (PackageConfigUtils.isPackage1() || PackageConfigUtils.isPackage4())
            initBottomTabbar();
        else
            initNavBar();
        // The URL and download pages are linked to each other only after the new build, so each
        // refers to its partner from the same build.
        mFragmentDownload.setUrlFragment(mFragmentUrl);
        mFragmentUrl.setDownloadFragment(mFragmentDownload);
        // initNavBar and initBottomTabbar set a new adapter on every call, which builds the pages.
        // Notifying it again would drop them, and with them a link just handed to the Facebook page.
        if (isNeedRefreshAdapter) {
            if (mCommonNavigator != null) {
                mCommonNavigator.notifyDataSetChanged();
            }
        }
    }

    public void switchBrowseAndGo(String szUrl) {
        // Changing the stored downloader type forces a rebuild; if it is already the Facebook
        // type, the current pages are reused.
        if (SpUtils.getDownloadType() != SpUtils.DOWNLOAD_TYPE_FACEBOOK) {
            SpUtils.setDownloadType(SpUtils.DOWNLOAD_TYPE_FACEBOOK);
            reInitFragment(true);
        }
        // The index is looked up after any rebuild, because the Facebook page's position depends
        // on which pages were built.
        int nIndexFacebook = mArrayFragments.indexOf(mFragmentFacebook);
        vp_pager.setCurrentItem(nIndexFacebook);
        mFragmentFacebook.navUrl(szUrl);
    }

    public void setBadge(int num) {
        // Zero resets the count in the tag, the text and the preferences and hides the badge; any
        // other number is added, so with a count of 2, setBadge(1) shows 3.
        if (num == 0) {
            tv_badge.setTag(0);
            tv_badge.setText("0");
            tv_badge.setVisibility(View.INVISIBLE);
            SpUtils.setBadgeCount(0);
        } else {
            int count = Utility.getSafeInt32(tv_badge.getTag()) + num;
            tv_badge.setText(Utility.getSafeString(count));
            tv_badge.setTag(count);
            tv_badge.setVisibility(View.VISIBLE);
            SpUtils.setBadgeCount(count);
        }
    }

    /**
     * The fragment is shown again to undo the hide from the swipe ad. On the download page the
     * delete icon shows, and while its bottom bar is visible cancel replaces it and the settings
     * icon. The hidden-icon rule is applied last and overrides the rest.
     */
    private void setBarIcon(int position) {
        // The page comes from the adapter, so it is the same instance that the swipe listener hid.
        Fragment fragment = mAdapterMain.getItem(position);
        getSupportFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();

        // Tab index and pager position are the same in the bottom-tab layout, so the position
        // selects the tab directly.
        tabBar.setSelectIndex(position);
        if (fragment instanceof UrlFragment) {
            img_nav_ins.setVisibility(View.VISIBLE);
            img_set.setVisibility(View.VISIBLE);
            img_delete.setVisibility(View.GONE);
            tv_cancel.setVisibility(View.GONE);
        } else if (fragment instanceof FacebookFragment) {
            img_nav_ins.setVisibility(View.VISIBLE);
            img_set.setVisibility(View.VISIBLE);
            img_delete.setVisibility(View.GONE);
            tv_cancel.setVisibility(View.GONE);
        } else if (fragment instanceof DownloadFragment) {
            img_nav_ins.setVisibility(View.GONE);
            img_delete.setVisibility(mFragmentDownload.isShowBottom() ? View.GONE : View.VISIBLE);
            if (mFragmentDownload.isShowBottom()) {
                img_set.setVisibility(View.GONE);
                tv_cancel.setVisibility(View.VISIBLE);
            }
        }
        if (mIsAlwaysHiddenFbIcon) {
            img_nav_ins.setVisibility(View.GONE);
        }
    }

    /**
     * 展示全屏广告并且tab
     */
    private void showAdsAndDelayVp(final int nPosition) {
        // With no loaded ad the pager moves at once; with one, the ad is shown first and the pager
        // moves 500ms later.
        Fragment fragment = mArrayFragments.get(nPosition);
        if (!GoogleAdsUtils.getInstance().isInterstitialAdLoaded()) {
            //没有广告
            vp_pager.setCurrentItem(nPosition);
        } else {
            if (mProgShowAds == null) mProgShowAds = new ProgressDlg(mCtx);
                if (GoogleAdsUtils.getInstance().isInterstitialAdLoaded()) {
                    FirebaseUtils.logEvent(mCtx, "ADS_FULLSCREEN_DISPLAY_POST");
                    GoogleAdsUtils.getInstance().showFullAds();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vp_pager.setCurrentItem(nPosition);
                        }
                    }, 500);
                } else {
                    vp_pager.setCurrentItem(nPosition);
                }
        }
    }

    private void showFullAds() {
        // The ad step runs only after at least one successful download and only when an
        // interstitial is loaded; the progress dialog from the base class is shown for 300ms
        // before the ad appears.
        int downloadTimes = DbViewModel.sharedInstance().getIntParamValue(DbViewModel.PN_SUCCESS_DOWNLOAD_TIMES);
        if (downloadTimes > 0 ) {
            if (GoogleAdsUtils.getInstance().isInterstitialAdLoaded()) {
                mProgressDlg.showDialog();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDlg.closeProgressDlg();
                        GoogleAdsUtils.getInstance().showFullAds();
                    }
                }, 300);
            }
        }
    }
}
