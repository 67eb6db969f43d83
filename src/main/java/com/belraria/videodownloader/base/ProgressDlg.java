/*
 * Runs an optional background job behind an optional modal progress dialog. Every showDialog
 * overload ends in the three-argument form, which cancels any previous task and starts a new
 * GetDataTask. The task builds the dialog in onPreExecute and calls the callback's doInBackground
 * on a worker thread. It then dismisses the dialog and passes the result to onMainExecute on the
 * main thread. setTextTips updates the tip line of the dialog the task built.
 */
package com.belraria.videodownloader.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belraria.videodownloader.R;
import com.belraria.videodownloader.utils.Utility;

import java.util.concurrent.Executors;

public class ProgressDlg {
	public Context ctx;
	public ProgressDialog progressDialog;
	public boolean isShowProgress;
	public DialogInterface.OnDismissListener onDismissListener;

	public EventsInProgressDlg eventsInProgressDlg;

	public GetDataTask getDataTask;

	/**
	 * doInBackground runs off the main thread and must not touch views. Its return value is passed
	 * unchanged to onMainExecute.
	 */
	public interface EventsInProgressDlg {
		public Object doInBackground(String... params);

		public void onMainExecute(Object result);
	}
	
	public String szTips;

	public ProgressDlg(Context context) {
		this.ctx = context;
	}

	/**
	 * Any exception thrown by dismiss is ignored.
	 */
	public void closeProgressDlg() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {

		}
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
		this.onDismissListener = dismissListener;
	}
	
	
	public TextView txv_progress;
    /**
     * Bound to the looper of the thread that constructs the ProgressDlg. A message with what equal
     * to 1 makes the tip line visible and sets its text.
     */
    public Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				txv_progress.setVisibility(View.VISIBLE);
				txv_progress.setText(Utility.getSafeString(msg.obj));
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * txv_progress is created in onPreExecute, so a dialog must already have been shown.
	 */
	public void setTextTips(String tips){
		Message message=new Message();
		message.what=1;
		message.obj=tips;
		mHandler.sendMessage(message);
	}

	public void showDialog() {
		showDialog(null, true);
	}
	
	/**
	 * The tip is stored first because the delegated form passes an empty string, which does not
	 * overwrite szTips.
	 */
	public void showDialog(String tips){
		szTips = tips;
		showDialog(null, true);
	}

	public void showDialog(EventsInProgressDlg eventsInProgressDlg) {
		showDialog(eventsInProgressDlg, true);
	}
	
	public void showDialog(EventsInProgressDlg eventsInProgressDlg,String tips) {
		showDialog(eventsInProgressDlg, true,tips);
	}

	public void showDialog(EventsInProgressDlg eventsInProgressDlg,
			boolean isShowProgrss) {
		showDialog(eventsInProgressDlg, isShowProgrss,"");
	}
	public void showDialog(EventsInProgressDlg eventsInProgressDlg,
			boolean isShowProgrss,String tips) {
		// An empty tip keeps the earlier szTips, so a tip set once reappears later:
		// showDialog("Saving") followed by showDialog(events) shows "Saving" again.
		if (!TextUtils.isEmpty(tips)) {
			szTips = tips;
		}
		this.eventsInProgressDlg = eventsInProgressDlg;
		this.isShowProgress = isShowProgrss;

		// Cancelling the old task makes its onCancelled run instead of onPostExecute, so its
		// onMainExecute is skipped.
		if (getDataTask != null) {
			getDataTask.cancel(true);
			getDataTask = null;
		}
		getDataTask = new GetDataTask();
		getDataTask.executeOnExecutor(Executors.newCachedThreadPool());
	}

	public class GetDataTask extends AsyncTask<String, Void, Object> {

		@Override
		public void onPreExecute() {
			if (isShowProgress) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				// The dialog is built only for an Activity that is not finishing. Returning here
				// leaves no dialog for this run.
				Activity activity = (Activity) ctx;
				if (activity == null || activity.isFinishing()) {
					return;
				}
				progressDialog = new ProgressDialog(ctx,R.style.style_dialog_themeProgress);

				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage("加载中...");
				progressDialog.setIndeterminate(false);

				if(activity.isFinishing()){
					return;
				}
				progressDialog.show();
				if (onDismissListener != null) {
					progressDialog.setOnDismissListener(onDismissListener);
				}

				// The default message is replaced by a custom layout, whose tip line is hidden
				// when no tip is set.
				View view=LayoutInflater.from(ctx).inflate(R.layout.dialog_view_progress, null);
				txv_progress=(TextView) view.findViewById(R.id.txv_progress);
				if (!TextUtils.isEmpty(szTips)) {
					txv_progress.setText(szTips);
				}else{
					txv_progress.setVisibility(View.GONE);
				}
				progressDialog.setContentView(view);
			}
		}

		@Override
		public Object doInBackground(String... args) {
			if (eventsInProgressDlg != null) {
				return eventsInProgressDlg.doInBackground(args);
			}
			return null;
		}

		@Override
		public void onCancelled() {
			// A task cancelled by a newer showDialog leaves the newer task's dialog open.
			if (progressDialog != null && getDataTask == this) {
				progressDialog.dismiss();
			}
			super.onCancelled();
		}

		@Override
		public void onPostExecute(Object res) {
			// With no callback the dialog stays open, so showDialog() without events needs
			// closeProgressDlg to hide it.
			if (progressDialog != null && eventsInProgressDlg != null) {
				if(!((Activity)ctx).isFinishing()){
					progressDialog.dismiss();
				}
			}

			if (eventsInProgressDlg != null) {
				eventsInProgressDlg.onMainExecute(res);
			}
		}
	}

}
