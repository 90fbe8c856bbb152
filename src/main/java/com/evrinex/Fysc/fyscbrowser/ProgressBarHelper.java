/*
 * Shows one modal progress dialog at a time through static state: either a spinner or a horizontal
 * bar that runs from 0 to 100. Callers show a dialog, update it with setProgress while the work
 * runs, and then call dismissProgressBar. Showing a second dialog before the first is dismissed or
 * cancelled fails the null assertion. When the user cancels a dialog, its task is cancelled, the
 * cancel flag is set and the dialog reference is cleared, so callers can poll isCanceled.
 */
package com.evrinex.Fysc.fyscbrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.evrinex.Fysc.R;
import com.evrinex.Fysc.utilities.Util;

import junit.framework.Assert;

public class ProgressBarHelper {
	private static Dialog mProgressDlg = null;
	private static boolean mIsCanceled = false;

	public static void showSpinnerProgressBar(Context context, boolean bInverse,
			final AsyncTask task) {
		// Only one dialog can be tracked. The slot is cleared by dismissProgressBar or when the
		// user cancels.
		Assert.assertNull(mProgressDlg);

		mIsCanceled = false;
		mProgressDlg = new Dialog(context, R.style.progress_dialog);
		mProgressDlg.setContentView(bInverse ? R.layout.inverse_spinner_progress_dlg
				: R.layout.spinner_progress_dlg);
		// With no task there is nothing to cancel, so the user cannot dismiss the spinner.
		mProgressDlg.setCancelable(task != null);

		if (task != null) {
			mProgressDlg.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					task.cancel(true);
					mIsCanceled = true;
					mProgressDlg = null;
				}
			});
		}
		mProgressDlg.show();
	}

	public static void showHorizontalProgressBar(int msgID, final AsyncTask task)
	{
		showHorizontalProgressBar(Util.getString(msgID), task);
	}
	public static void showHorizontalProgressBar(String msg, final AsyncTask task) {
		Assert.assertNull(mProgressDlg);

		mIsCanceled = false;
		mProgressDlg = new Dialog(Util.getActivity());
		mProgressDlg.setContentView(R.layout.progressdlg);
		// The message is inserted into the formatted title string resource.
		mProgressDlg.setTitle(String.format(Util.getString(R.string.text_downloading_file), msg));
		mProgressDlg.setCancelable(true);
		mProgressDlg.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
				mIsCanceled = true;
				mProgressDlg = null;
			}
		});
		ProgressBar progressBar = (ProgressBar) mProgressDlg.findViewById(R.id.progressbar);
		progressBar.setProgress(0);
		progressBar.setMax(100);
		mProgressDlg.show();
	}

	
	/**
	 * Stays true after a cancel until the next show call resets it.
	 */
	public static boolean isCanceled() {
		return mIsCanceled;
	}
	
	public static int getProgress() {
		ProgressBar progressBar = (ProgressBar) mProgressDlg.findViewById(R.id.progressbar);
		int progress = progressBar.getProgress();
		return progress;
	}

	public static void setProgress(int progress) {
		ProgressBar progressBar = (ProgressBar) mProgressDlg.findViewById(R.id.progressbar);
		progressBar.setProgress(progress);
	}

	public static void dismissProgressBar() {
		if (mProgressDlg != null) {
			mProgressDlg.hide();
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}

	public static boolean isShowing() {
		return mProgressDlg != null;
	}

}
