/*
 * Shows a star-rating dialog built on BaseDialogView and sends the chosen rating either to the
 * Play Store listing or to a feedback dialog. showDialogView must run first. It binds the views
 * from mView into the fields, tags each star with its index, and installs the click handlers that
 * setRate and the animations later read. Tapping a star calls setRate, which updates the face,
 * titles and star images and then clicks the rate button itself, so the choice acts at once.
 * nSelRateStar is read by setRate, the button handler and the dismiss listener, and it decides
 * whether a full-screen ad follows the dismissal.
 */
package com.belraria.videodownloader.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.thirdpackage.rclayout.RCRelativeLayout;
import com.belraria.videodownloader.utils.FirebaseUtils;
import com.belraria.videodownloader.utils.GoogleAdsUtils;
import com.belraria.videodownloader.utils.SpUtils;
import com.belraria.videodownloader.utils.StringUtils;
import com.belraria.videodownloader.utils.Utility;

public class DialogRateUs extends BaseDialogView {
    public final String TAG = "DialogRateUs";
    public RCRelativeLayout rc_rate_container;
    public LinearLayout ll_rate_container;
    public LinearLayout ll_title;
    public TextView tv_title;
    public TextView tv_subtitle;
    public Button btn_rate;
    public ImageView img_face;
    public RelativeLayout rl_container;
    public TextView tv_default_title;
    /**
     * Final scale of the expanding circle in the intro sweep; lowered to 9 on screens narrower
     * than 540 px.
     */
    public float fScale = 11;
    /**
     * One-based rating stored by setRate; it stays 0 until a star is picked, and only the value 5
     * takes the store path.
     */
    public int nSelRateStar;
    public LinearLayout ll_container;
    /**
     * 1 selects the dialog_rate_us layout, the star_checked/star_normal images and the intro
     * sweep; any other value selects dialog_rate_us_1 and the _1 star images.
     */
    public int nRateUsUI = 1;

    public DialogRateUs(Context ctx) {
        super(ctx);
    }

    /**
     * Wobbles the last star about its center: three 800 ms passes (one run plus two reversing
     * repeats) swing it from -45 degrees to upright, back, and upright again, 2400 ms in all.
     */
    private void animateLast() {
        int pos = ll_rate_container.getChildCount() - 1;
        ImageView imageView = (ImageView) ll_rate_container.getChildAt(pos);
        RotateAnimation rotateAnimation = new RotateAnimation(-45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(800);
        rotateAnimation.setRepeatCount(2);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        imageView.startAnimation(rotateAnimation);
    }

    /**
     * Runs the intro sweep one star per step. After a 160 ms delay it highlights the star at
     * position, then schedules itself for position + 1, and it stops once position reaches the
     * star count. For each star it adds a 10 dp circle centered on the star, shrinks the star from
     * 1.2x to 0.3x over 300 ms while switching it to star_checked, and grows the circle to fScale
     * times while fading it out over 1200 ms.
     */
    private void animation(final int position) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (position < ll_rate_container.getChildCount()) {
                    final ImageView imageView = (ImageView) ll_rate_container.getChildAt(position);
                    int nWidth = imageView.getWidth();
                    int[] location = new int[2];
                    imageView.getLocationInWindow(location);
                    Log.i(TAG, "pos: " + location[0] + " " + location[1]);
                    // On API 21 and below, the window y is moved up by 45 dp before it is used as
                    // a top margin inside rl_container.
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        location[1] -= Utility.dip2px(mCtx, 45);
                    }
                    View view = new View(mCtx);
                    view.setBackgroundResource(R.drawable.shape_rate_circle);
                    int width = Utility.dip2px(mCtx,10);
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width,width);
                    // The star's width is used for both offsets, so the star is treated as square.
                    // For example, a 72 px star and a 30 px circle give an offset of 21 px on each
                    // axis.
                    param.leftMargin = location[0] + (nWidth - width) / 2;
                    param.topMargin = location[1] + (nWidth - width) / 2;
                    view.setLayoutParams(param);
                    // Circles are appended in star order, so with one child already in
                    // rl_container, the circle for a given position lands at index position + 1,
                    // which the end listener below hides.
                    rl_container.addView(view);
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 0.3f, 1.2f, 0.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(300);
                    scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    imageView.startAnimation(scaleAnimation);
                    imageView.setImageResource(R.mipmap.star_checked);
                    ScaleAnimation dismiss = new ScaleAnimation(1, fScale, 1, fScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.setInterpolator(new LinearInterpolator());
                    animationSet.setDuration(1200);
                    animationSet.addAnimation(dismiss);
                    animationSet.addAnimation(alphaAnimation);
                    animationSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            rl_container.getChildAt(position + 1).setVisibility(View.GONE);
                            // Only when the circle of the last star finishes (position 4 with five
                            // stars) are all stars reset and the last one wobbled.
                            if (position + 1 == ll_rate_container.getChildCount()) {
                                setStarNormal();
                                animateLast();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    view.startAnimation(animationSet);
                    // The next step is scheduled before this star's animations end, so the steps
                    // overlap, each starting 160 ms after the previous one.
                    animation(position + 1);
                }
            }
        }, 160);

    }

    /**
     * Reads the zero-based star index from the tag set in showDialogView and passes it to setRate.
     */
    private View.OnClickListener imgRate_onClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = Utility.getSafeInt32(v.getTag());
                setRate(pos);
            }
        };
    }

    /**
     * Applies a rating from a zero-based star index. For example, pos 2 logs LIST_RATING_3STARS,
     * stores nSelRateStar 3, shows face_rate_3 with the 1-2-3 texts, and checks stars 0 to 2. It
     * ends by clicking btn_rate, so the handler set in showDialogView runs right away.
     */
    private void setRate(int pos) {
        FirebaseUtils.logEvent(mCtx, "LIST_RATING_" + (pos + 1) + "STARS");
        rc_rate_container.setBackgroundResource(R.color.light_yellow_color1);
        btn_rate.setEnabled(true);
        nSelRateStar = pos + 1;
        tv_default_title.setVisibility(View.GONE);
        ll_title.setVisibility(View.VISIBLE);
        // The face is looked up by name at run time, so mipmaps face_rate_1 to face_rate_5 must
        // exist for indices 0 to 4.
        int faceId = mCtx.getResources().getIdentifier("face_rate_"+(pos+1),"mipmap",mCtx.getPackageName());
        img_face.setImageDrawable(mCtx.getResources().getDrawable(faceId));
        // Indices 0 to 2 (one to three stars) get the low-rating texts; 3 and 4 get the
        // high-rating ones.
        if (pos < 3) {
            tv_title.setText(StringUtils.getRsString(mCtx,"rate_title_1_2_3"));
            tv_subtitle.setText(StringUtils.getRsString(mCtx,"rate_subtitle_1_2_3"));
        } else {
            tv_title.setText(StringUtils.getRsString(mCtx,"rate_title_4_5"));
            tv_subtitle.setText(StringUtils.getRsString(mCtx,"rate_subtitle_4_5"));
        }
        ImageView imgStar;
        for (int i = 0; i < ll_rate_container.getChildCount(); i++) {
            imgStar = (ImageView) ll_rate_container.getChildAt(i);
            if(nRateUsUI == 1) {
                if (i <= pos) {
                    imgStar.setImageResource(R.mipmap.star_checked);
                } else
                    imgStar.setImageResource(R.mipmap.star_normal);
            }else{
                if (i <= pos) {
                    imgStar.setImageResource(R.mipmap.star_checked_1);
                } else
                    imgStar.setImageResource(R.mipmap.star_normal_1);
            }
        }

        // Only a five-star rating relabels the button for the store; both branches then trigger
        // the button's click handler.
        if(nSelRateStar == 5){
            btn_rate.setText(StringUtils.getRsString(mCtx,"rate_on_google"));
            btn_rate.performClick();
        }else {
            btn_rate.setText(StringUtils.getRsString(mCtx,"rate"));
            btn_rate.performClick();
        }
    }

    /**
     * Puts every star back to star_normal once the intro sweep's last circle has finished.
     */
    private void setStarNormal() {
        ImageView imgStar;
        for (int i = 0; i < ll_rate_container.getChildCount(); i++) {
            imgStar = (ImageView) ll_rate_container.getChildAt(i);
            imgStar.setImageResource(R.mipmap.star_normal);
        }
    }

    @Override
    public View getView() {
        // Set before the check below, so dialog_rate_us_1 is inflated and the later nRateUsUI
        // checks in showDialogView and setRate read 2.
        nRateUsUI = 2;
        if(nRateUsUI == 1) return LayoutInflater.from(mCtx).inflate(R.layout.dialog_rate_us, null);
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_rate_us_1, null);
    }

    @Override
    public void showDialogView() {
        // Default entry point; passes false for the flag.
        showDialogView(false);
    }

    /**
     * Logs the display, lets the base class build the dialog, then binds the views, wires the
     * stars and the button, and records that the rate dialog has been shown.
     */
    public void showDialogView(boolean bOnlyFiveStars){
        FirebaseUtils.logEvent(mCtx, "LIST_RATING_DISPLAY");
        super.showDialogView();
        getDlg().setCanceledOnTouchOutside(true);
        getDlg().setCancelable(true);
        rl_container = mView.findViewById(R.id.rl_container);
        // The dialog width is 85% of the screen width, for example 918 px on a 1080 px display.
        rl_container.getLayoutParams().width = (int)(mCtx.getResources().getDisplayMetrics().widthPixels * 0.85F);
        img_face = mView.findViewById(R.id.img_face);
        tv_default_title = mView.findViewById(R.id.tv_default_title);
        if(nRateUsUI == 2) {
            // the default title is split over three lines in this layout
            TextView tv_default_title1 = mView.findViewById(R.id.tv_default_title_1);
            TextView tv_default_title2 = mView.findViewById(R.id.tv_default_title_2);
            // Splits the layout's default title on newlines; when there are fewer than three
            // parts, the unused text views keep their layout text.
            String[] strs = tv_default_title.getText().toString().split("[\n]");
            if (strs.length > 0) tv_default_title.setText(strs[0]);
            if (strs.length > 1) tv_default_title1.setText(strs[1]);
            if (strs.length > 2) tv_default_title2.setText(strs[2]);
        }
        ll_title = mView.findViewById(R.id.ll_title);
        tv_title = mView.findViewById(R.id.tv_title);
        tv_subtitle = mView.findViewById(R.id.tv_subtitle);
        ll_rate_container = mView.findViewById(R.id.ll_rate_container);
        rc_rate_container = mView.findViewById(R.id.rc_rate_container);
        btn_rate = mView.findViewById(R.id.btn_rate);
        for (int i = 0; i < ll_rate_container.getChildCount(); i++) {
            // The tag holds the zero-based index that imgRate_onClicked hands to setRate.
            ll_rate_container.getChildAt(i).setTag(i);
            ll_rate_container.getChildAt(i).setOnClickListener(imgRate_onClicked());
        }

        // Below 540 px of screen width, stars narrow to 24 dp and the intro circle grows 9 times
        // instead of 11.
        if (mCtx.getResources().getDisplayMetrics().widthPixels < 540) {
            fScale = 9;

            int w = Utility.dip2px(mCtx, 24);
            for (int i = 0; i < ll_rate_container.getChildCount(); i++) {
                ImageView img = (ImageView) ll_rate_container.getChildAt(i);
                img.getLayoutParams().width = w;
            }
        }

        // With five stars, it records the click and opens the store page through the market
        // scheme. When no app handles that scheme, it falls back to the web URL, and a failure of
        // the fallback is ignored. Any other rating, including 0, opens DialogFeedback. Both paths
        // dismiss this dialog.
        btn_rate.setOnClickListener(clickView->{
            if (nSelRateStar == 5) {
                SpUtils.setFiveStarClicked();
                FirebaseUtils.logEvent(mCtx, "LIST_RATING_RATEGP");
                final String appPackageName = mCtx.getPackageName();
                try {
                    mCtx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    try {
                        mCtx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    } catch (Exception e) {

                    }
                }
                mDlg.dismiss();
            } else {
                FirebaseUtils.logEvent(mCtx, "LIST_RATING_FEEDBACK");
                DialogFeedback dialogFeedback = new DialogFeedback(mCtx);
                dialogFeedback.showDialogView();
                mDlg.dismiss();
            }
        });
        // Runs on every dismissal, including a cancel by back press or outside touch, and shows a
        // full-screen ad unless five stars were chosen.
        getDlg().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
                if (nSelRateStar != 5) {
                    GoogleAdsUtils.getInstance().showFullAds();
                }
            }
        });
        // The intro sweep runs only with the first layout.
        if(nRateUsUI == 1)animation(0);
        SpUtils.setHasShowedRate();
    }
}
