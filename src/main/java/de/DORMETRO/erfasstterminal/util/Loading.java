package de.DORMETRO.erfasstterminal.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.DORMETRO.erfasstterminal.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class Loading {

	/**
	 * Contains the ProgressDialog
	 */
	private ProgressDialog mDialog = null;
	
	/**
	 * Contains the Activity showing the dialog
	 */
	private Context mContext;

    private Timer t = null;
    private boolean hideMe = false;
    private boolean showPending = false;
	
	/**
	 * Creates a new Loading Screen
	 * @param context The Activity showing the Dialog
	 * @param title The Title of the new Dialog
	 * @param message The Message shown in the Dialog
	 */
	public Loading(Context context,final String title,final String message) {
		// The dialog is built asynchronously on the UI thread, so mDialog can still be null right
		// after construction. The context must be a BaseActivity because the listeners cast it.
		mContext = context;
		((Activity)mContext).runOnUiThread(
                new Runnable(){
                    public void run() {
                        mDialog = new ProgressDialog((Activity)mContext);
                        mDialog.setTitle(title);
                        mDialog.setMessage(message);
                        // These listeners keep the activity's flags in step with the dialog's
                        // visibility.
                        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                ((BaseActivity)mContext).isOwnActivity = false;
								((BaseActivity)mContext).dialogIsOpen = false;
                                if (t != null && !mDialog.isShowing()) {
                                    t.cancel();
                                }
                            }
                        });
                        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                ((BaseActivity)mContext).isOwnActivity = true;
								((BaseActivity)mContext).dialogIsOpen = true;
                            }
                        });
                    }
                });
	}


	/**
	 * Displays the Loading Screen
	 */
	public void show() {
        showPending = true;
        ((Activity)mContext).runOnUiThread(new Runnable(){
            public void run() {
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
                mDialog.findViewById(android.R.id.content).getRootView().setSystemUiVisibility(1);
                startTimer();
                // If hide() was called before this runnable ran, it only set hideMe, so the dialog
                // is shown and then dismissed at once.
                if(hideMe) {
                    mDialog.dismiss();
                    t.cancel();
                }
                hideMe = false;
                showPending = false;
            }
        });

	}

    /**
	 * Hide the Loading Screen
	 */
	public void hide() {
		// Set only while a show() is pending, so that it dismisses the dialog when it is not
		// showing yet.
		hideMe = showPending;
        if (mDialog != null && mDialog.isShowing())
        {
            ((Activity) mContext).runOnUiThread(
                    new Runnable() {
                        public void run() {
                            mDialog.dismiss();
                            hideMe = false;
                            t.cancel();
                        }
                    }
            );
        }
	}

    //Nach 5min ohne Hide wird dialog schließbar
    private void startTimer()
    {
        // A cancelled Timer cannot schedule again, hence the fresh instance. Cancelling first
        // keeps only one timeout pending.
        if (t != null) {
            t.cancel();
        }
        t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, not the UI thread.
                mDialog.setCanceledOnTouchOutside(true);
            }
        }, 300000);
    }
}
