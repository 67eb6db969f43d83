/*
 * Builds a side menu on a view supplied at construction by attaching handlers to its items in
 * init, which must run before refreshStorePath because init assigns the store-path text view. Most
 * item handlers first report MENU_TYPE_NONE through the caller's callback and then act: they open
 * a web page, show a dialog, or open a store listing. The privacy item also has a touch listener
 * whose delayed runnable toggles the saved download type after a long hold. The bIsLongPressed
 * flag, which both listeners share, stops the click that follows such a hold from also opening the
 * page.
 */
package com.belraria.videodownloader.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.activity.WebActivity;
import com.belraria.videodownloader.utils.FirebaseUtils;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.utils.StringUtils;
import com.belraria.videodownloader.utils.Utility;

public class MenuView {
  public Context mCtx;
  public View mView;

  public boolean bIsPressedDown = false;
  public boolean bIsLongPressed = false;
  /**
   * Built with no Looper argument, this handler binds to the looper of the thread that constructs
   * MenuView, so the delayed toggle runs on that thread.
   */
  public Handler mHandler = new Handler();

  public MenuView(Context ctx, View v) {
    mCtx = ctx;
    mView = v;
  }

  /**
   * Tries the market: scheme first and falls back to the https store page only when no activity
   * can handle it; if the fallback also fails, the error is swallowed. The extra text is appended
   * straight after the package name, so it must begin with "&".
   */
  private void openMyAppLink(String name, String extra) {
    try {
      mCtx.startActivity(
          new Intent(
              Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name + extra)));
    } catch (ActivityNotFoundException anfe) {
      try {
        mCtx.startActivity(
            new Intent(
                Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + name + extra)));
      } catch (Exception oe) {
      }
    }
  }

  public enum MENU_TYPE {
    MENU_TYPE_NONE,
    MT_TYPE_SELECT_DIR,
    MT_HOW_TO_USE,

  }
  public interface IMenuItemOnClickedCallback {
    public void onItemClicked(MENU_TYPE itemType);
    public void onChangedDownloader();
  }

  public void init(IMenuItemOnClickedCallback onClickedCallback) {
    LinearLayout ll_privacy_policy = mView.findViewById(R.id.ll_privacy_policy);
    ll_privacy_policy.setOnClickListener(v -> {
      // Set by the delayed runnable after a 10 second hold, this stops the click that arrives on
      // release from also opening the page; the next ACTION_DOWN clears it again.
      if (bIsLongPressed) return;
      onClickedCallback.onItemClicked(MENU_TYPE.MENU_TYPE_NONE);
      WebActivity.navThis(mCtx, "https://docs.example/privacy-policy.html", StringUtils.getRsString(mCtx, "menu_privacy_policy"));
    });
    // Holding the privacy policy item for 10 seconds switches the download type between 1 and 2.
    ll_privacy_policy.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          bIsPressedDown = true;
          bIsLongPressed = false;
          // Each press posts its own runnable, which acts 10000 ms later only if no ACTION_UP or
          // ACTION_CANCEL has cleared bIsPressedDown by then. A new press removes the runnable of
          // an earlier one, so only a hold of 10 seconds toggles.
          mHandler.removeCallbacksAndMessages(null);
          mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (bIsPressedDown) {
                bIsLongPressed = true;
                onClickedCallback.onItemClicked(MENU_TYPE.MENU_TYPE_NONE);
                // Only 1 and 2 swap (1 becomes 2, 2 becomes 1); any other stored value, such as 3,
                // is written back unchanged, yet onChangedDownloader is still called.
                int downloadType = SpUtils.getDownloadType();
                if (downloadType == 1) {
                  downloadType = 2;
                } else if (downloadType == 2) {
                  downloadType = 1;
                }
                SpUtils.setDownloadType(downloadType);
                onClickedCallback.onChangedDownloader();
              }
            }
          }, 10000);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
          bIsPressedDown = false;
        }
        // Returning false leaves the event unconsumed, so the click listener still sees the touch
        // sequence and fires on release.
        return false;
      }
    });

    LinearLayout ll_menu_store_path = mView.findViewById(R.id.ll_menu_store_path);

    tv_store_path = mView.findViewById(R.id.tv_store_path);
    // Shows the current directory at once; callers can call refreshStorePath again later to update
    // the text after the directory changes.
    refreshStorePath();

    LinearLayout howToUseLayout = mView.findViewById(R.id.ll_how_to_use);
    howToUseLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The how-to-use flag is saved before the callback, so the caller already sees it set when
        // it handles MT_HOW_TO_USE.
        SpUtils.setIsShowHowToUse(mCtx, true);
        onClickedCallback.onItemClicked(MENU_TYPE.MT_HOW_TO_USE);
      }
    });

    LinearLayout rateUsLayout = mView.findViewById(R.id.ll_rate_us);
    rateUsLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickedCallback.onItemClicked(MENU_TYPE.MENU_TYPE_NONE);
        new DialogRateUs(mCtx).showDialogView(true);
      }
    });

    LinearLayout disclaimerLayout = mView.findViewById(R.id.ll_disclaimer);
    disclaimerLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onClickedCallback.onItemClicked(MENU_TYPE.MENU_TYPE_NONE);
        ViewUtils.showDisclaimer(mCtx);
      }
    });

    LinearLayout insVideoDownloadLayout = mView.findViewById(R.id.ll_ins_videodownload);
    insVideoDownloadLayout.setOnClickListener(v -> {
      FirebaseUtils.logEvent(mCtx, "SIDEBAR_CLICK_INSDOWNLOADER");
      onClickedCallback.onItemClicked(MENU_TYPE.MENU_TYPE_NONE);
      openMyAppLink("com.instagram.video.downloader.story.saver.photo.downloader.videodownload.photodownload", "&referrer=utm_source%3Dhomeads%26utm_medium%3Dmenu%26anid%3Dadmob");
    });

    LinearLayout allVideoDownloadLayout = mView.findViewById(R.id.ll_all_videodownload);
    allVideoDownloadLayout.setOnClickListener(v -> {
      FirebaseUtils.logEvent(mCtx, "SIDEBAR_CLICK_ALLDOWNLOADER");
      onClickedCallback.onItemClicked(MENU_TYPE.MENU_TYPE_NONE);
      openMyAppLink("com.video.downloader.full.download.instagram.downloader", "&referrer=utm_source%3Dhomeads%26utm_medium%3Dmenu%26anid%3Dadmob");
    });
  }

  public TextView tv_store_path;
  public Dialog mDlg;
  public void refreshStorePath() {
    // Depends on tv_store_path, which init assigns, so calling this before init fails.
    tv_store_path.setText(Utility.getDir());
  }
}
