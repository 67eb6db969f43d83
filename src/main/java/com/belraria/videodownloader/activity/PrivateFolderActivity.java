/*
 * Guards the private folder with a PIN. A hidden EditText collects digits while a row of dot views
 * in ll_container mirrors how many have been typed. initData reads the stored hash. If none
 * exists, the screen asks for the PIN twice and saves its MD5 when both entries match; otherwise
 * it compares the MD5 of the typed PIN with the stored value. Each success goes through
 * navPrivate, and a check runs once the input length reaches PASSWORD_LEN.
 */
package com.belraria.videodownloader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.base.BaseFragmentActivity;
import com.belraria.videodownloader.utils.FirebaseUtils;
import com.belraria.videodownloader.utils.PackageConfigUtils;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.view.ViewUtils;
import com.belraria.videodownloader.viewmodel.DbViewModel;

import org.xutils.common.util.MD5;
import org.xutils.x;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_private_folder)
public class PrivateFolderActivity extends BaseFragmentActivity {

    @ViewInject(R.id.et_input)
    public EditText et_input;

    @ViewInject(R.id.ll_container)
    public LinearLayout ll_container;
    @ViewInject(R.id.tv_input_pwd)
    public TextView tv_input_pwd;

    /**
     * First and second entries in set mode; an empty szPwd1 means the first entry is still
     * awaited.
     */
    public String szPwd1 = "";
    public String szPwd2 = "";
    /**
     * Stored PIN hash; when null or empty, set mode is chosen.
     */
    public String mszDbPwd = "";
    public boolean mIsSetPwd = false;
    /**
     * Lowered to 4 in initControl for two package configurations.
     */
    public int PASSWORD_LEN = 6;

    /**
     * The clear runs 100 ms later, after the current text-change callback returns, and its
     * setText("") re-enters showInputPassword with length 0. Each child of ll_container must be a
     * RelativeLayout whose first child is a dot.
     */
    private void clearPassword(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                et_input.setText("");
                for(int i = 0; i < ll_container.getChildCount(); i++){
                    RelativeLayout layout = (RelativeLayout)ll_container.getChildAt(i);

                    View view = layout.getChildAt(0);
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }, 100);
    }
    @Override
    public void onBaseCreate() {
        x.view().inject(this);
    }

    @Override
    public void initControl() {
        if (PackageConfigUtils.isPackage3() || PackageConfigUtils.isPackage4()){
            setStatusTitle(mCtx.getResources().getString(R.string.set_pin));
            PASSWORD_LEN = 4;
        }else{
            setStatusTitle(mCtx.getResources().getString(R.string.private_folder));
        }
        et_input.setFocusable(true);
        et_input.requestFocus();
        // Shows the soft keyboard 600 ms after setup rather than immediately.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utility.showInput(mCtx, et_input);
            }
        }, 600);
        et_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            // Every edit, including programmatic clears, redraws the dots and may trigger a check.
            @Override
            public void afterTextChanged(Editable editable) {
                showInputPassword();
            }
        });

        ll_container.setOnClickListener(view -> {
            Utility.showInput(mCtx, et_input);
        });

        clearPassword();
    }

    @Override
    public void initData() {
        // 1. check if have password
        mszDbPwd = DbViewModel.sharedInstance().getParamValue(DbViewModel.PN_PRIVATE_PASSWORD);
        // With no stored hash, the prompt changes and mIsSetPwd routes full-length input into the
        // two-entry flow.
        if(Utility.isNullOrEmpty(mszDbPwd)){
            // set new psd
            FirebaseUtils.logEvent(mCtx, "PRIVATE_PASSWORDSET_DISPLAY");

            tv_input_pwd.setText(getResources().getString(R.string.set_password));
            mIsSetPwd = true;
        }else{
            setStatusTitle(mCtx.getResources().getString(R.string.enter_pin));
        }

    }

    /**
     * Dots whose index is below the typed length are shown, so 3 digits on a 6-dot row show dots 0
     * to 2 and hide 3 to 5. A check runs only when the length equals PASSWORD_LEN exactly.
     */
    private void showInputPassword(){
        int pos = et_input.getText().toString().length();
        for(int i = 0; i < ll_container.getChildCount(); i++){
            RelativeLayout layout = (RelativeLayout)ll_container.getChildAt(i);

            View view = layout.getChildAt(0);
            if( i < pos){
                view.setVisibility(View.VISIBLE);
            }else{
                view.setVisibility(View.INVISIBLE);
            }
        }

        if(pos == PASSWORD_LEN){
            if(mIsSetPwd){
                // match two input pwd
                if(Utility.isNullOrEmpty(szPwd1)){
                    szPwd1 = et_input.getText().toString();
                    clearPassword();
                    // This immediate clear re-enters the method with length 0, which only hides
                    // the dots; the delayed clearPassword clears again.
                    et_input.setText("");
                    tv_input_pwd.setText(getResources().getString(R.string.set_password_again));
                }else{
                    szPwd2 = et_input.getText().toString();
                    if(szPwd1.equals(szPwd2)){
                        // save to db
                        FirebaseUtils.logEvent(mCtx, "PRIVATE_PASSWORDSET_SUCCESS");
                        
                        // Stores the MD5 of the PIN, and the verify branch compares against the
                        // same call. Both sides must keep using the same function or saved PINs
                        // stop matching.
                        DbViewModel.sharedInstance().updateSystemParam(DbViewModel.PN_PRIVATE_PASSWORD, MD5.md5(szPwd1));

                        Utility.toastMakeSuccess(mCtx, getResources().getString(R.string.password_set_success));

                        navPrivate();
                    }else{
                        // A mismatch restarts the set flow from the first entry.
                        szPwd1 = szPwd2 = "";
                        clearPassword();
                        tv_input_pwd.setText(getResources().getString(R.string.set_password));
                        Utility.toastMakeError(mCtx, getResources().getString(R.string.password_no_same_2));
                    }
                }
            }else {
                // verify
                String szPsd = et_input.getText().toString();
                // mszDbPwd is non-empty here, because set mode was not chosen.
                if (mszDbPwd.equals(MD5.md5(szPsd))) {
                    navPrivate();
                } else {
                    clearPassword();
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.password_input_wrong));
                    // A wrong PIN clears the input after 100 ms and also vibrates.
                    playVibrator();
                }
            }
        }
    }
    private void navPrivate()
    {
        // Navigation and closing run in onAdsBefore, and onAdsAfter does nothing.
        ViewUtils.showFullAdsAndNav(mCtx, true, new ViewUtils.IOnAdsBeforeCallback() {
            @Override
            public void onAdsBefore() {
                HistoryActivity.navThis(mCtx, 1);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onAdsAfter() {

            }
        });
    }
    /**
     * Starts the screen for a result with request code 4096; ctx is cast, so it must be an
     * Activity.
     */
    public static void navThis(Context ctx){
        Intent intent = new Intent(ctx, PrivateFolderActivity.class);
        ((Activity)ctx).startActivityForResult(intent, 4096);
    }

    private void playVibrator() {
        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The pattern waits 100 ms and then vibrates for 400 ms; a repeat index of -1 plays it
        // once.
        long[] pattern = { 100, 400};
        vibrator.vibrate(pattern , -1);
    }
}
