/*
 * Static helpers that show non-cancelable AlertDialogs and Toasts from any thread, posting the
 * work through runOnUiThread. Every dialog variant sets the context's isOwnActivity and
 * dialogIsOpen to true before showing and resets both in its OnDismissListener. The context must
 * therefore be a BaseActivity (an Activity for the toasts), or the casts throw ClassCastException.
 * After show(), each dialog's root view gets SYSTEM_UI_FLAG_LOW_PROFILE, which dims the system
 * bars. The shorter overloads only add default button texts and forward to a full variant.
 */
package de.DORMETRO.erfasstterminal.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import de.DORMETRO.erfasstterminal.BaseActivity;

public class UiFunctions {
	/**
	 * Passed as the duration argument of Toast.makeText in the overloads that take no duration.
	 */
	private static final int toastDuration = 2000; // für Toasts

	/**
	 * Forwards to the four-argument String version with one neutral "OK" button.
	 */
	public static void AlertDialog(final Context context, final String title, final String text) {
		AlertDialog(context, title, text, "OK");
	}
	/**
	 * Same as above for a Spanned message, which keeps its formatting spans.
	 */
	public static void AlertDialog(final Context context, final String title, final Spanned sText) {
		AlertDialog(context, title, sText, "OK");
	}
	/**
	 * Shows a custom layout instead of a message text; the view is set on the dialog after
	 * create().
	 */
	public static void AlertDialog(final Context context, final String title, final View layout_view) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				((BaseActivity)context).isOwnActivity=true;
				((BaseActivity)context).dialogIsOpen=true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle(title);
				// With a null listener, OK only dismisses the dialog, and that still runs the
				// dismiss listener below.
				builder.setPositiveButton("OK", null);
				// Create and show the dialog
				AlertDialog dialog = builder.create();
				dialog.setView(layout_view);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(
							DialogInterface dialog) {
						((BaseActivity)context).isOwnActivity=false;
						((BaseActivity)context).dialogIsOpen=false;
						
					}
				});
				dialog.show();
				// HideBar fix
				View rootView = dialog.findViewById(android.R.id.content).getRootView();
				rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		});
	}
	
	/**
	 * Two-button variant with caller-supplied listeners; either button closes the dialog after its
	 * listener runs, which resets both flags.
	 */
	public static void AlertDialog(final Context context, final String title, final String text, final String neg_button_text, final String pos_button_text, final DialogInterface.OnClickListener negBtnOnClick, final DialogInterface.OnClickListener posBtnOnClick) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				((BaseActivity)context).isOwnActivity=true;
				((BaseActivity)context).dialogIsOpen=true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Back key and outside taps do not close the dialog, so the flags are reset only
				// through a button.
				builder.setCancelable(false);
				builder.setTitle(title);
				builder.setMessage(text);
				builder.setPositiveButton(pos_button_text, posBtnOnClick);
				builder.setNegativeButton(neg_button_text, negBtnOnClick);
				// Create and show the dialog
				AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(
							DialogInterface dialog) {
						((BaseActivity)context).isOwnActivity=false;
						((BaseActivity)context).dialogIsOpen=false;
						
					}
				});
				dialog.show();
				// HideBar fix
				View rootView = dialog.findViewById(android.R.id.content).getRootView();
				rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		});
	}
	
	/**
	 * Single neutral button that runs the caller's listener and then closes the dialog.
	 */
	public static void AlertDialog(final Context context, final String title, final String text, final String button_text, final DialogInterface.OnClickListener onClick) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				((BaseActivity)context).isOwnActivity=true;
				((BaseActivity)context).dialogIsOpen=true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle(title);
				builder.setMessage(text);
				builder.setNeutralButton(button_text, onClick);
				// Create and show the dialog
				AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(
							DialogInterface dialog) {
						((BaseActivity)context).isOwnActivity=false;
						((BaseActivity)context).dialogIsOpen=false;
						
					}
				});
				dialog.show();
				// HideBar fix
				View rootView = dialog.findViewById(android.R.id.content).getRootView();
				rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		});
	}
	
	public static void AlertDialog(final Context context, final String title, final String text, final String button_text) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				((BaseActivity)context).isOwnActivity=true;
				((BaseActivity)context).dialogIsOpen=true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle(title);
				builder.setMessage(text);
				// The neutral button only dismisses, which triggers the flag reset below.
				builder.setNeutralButton(button_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				// Create and show the dialog
				AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(
							DialogInterface dialog) {
						((BaseActivity)context).isOwnActivity=false;
						((BaseActivity)context).dialogIsOpen=false;
					}
				});
				dialog.show();
				// HideBar fix
				View rootView = dialog.findViewById(android.R.id.content).getRootView();
				rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		});
	}
	
	/**
	 * Spanned counterpart of the variant above, with the same dismiss-only neutral button.
	 */
	public static void AlertDialog(final Context context, final String title, final Spanned sText, final String button_text) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				((BaseActivity)context).isOwnActivity=true;
				((BaseActivity)context).dialogIsOpen=true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle(title);
				builder.setMessage(sText);
				builder.setNeutralButton(button_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				// Create and show the dialog
				AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(
							DialogInterface dialog) {
						((BaseActivity)context).isOwnActivity=false;
						((BaseActivity)context).dialogIsOpen=false;
					}
				});
				dialog.show();
				// HideBar fix
				View rootView = dialog.findViewById(android.R.id.content).getRootView();
				rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		});
	}
	
	public static void AlertDialog(final Context context, final String title, final String content, final DialogInterface.OnClickListener posBtnOnClick) {
		// Defaults the positive text to "OK" and the negative text to "Abbrechen".
		AlertDialog(context, title, content, posBtnOnClick, "OK", "Abbrechen");
	}
	/**
	 * The parameter order differs from the two-button variant: the listener comes before the
	 * texts, and the positive text before the negative. Only the positive button runs caller code.
	 */
	public static void AlertDialog(final Context context, final String title, final String content, final DialogInterface.OnClickListener posBtnOnClick, final String posBtnText, final String negBtnText) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				((BaseActivity)context).isOwnActivity=true;
				((BaseActivity)context).dialogIsOpen=true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setTitle(title);
				builder.setMessage(content);
				builder.setNegativeButton(negBtnText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();					
					}
				});
				builder.setPositiveButton(posBtnText, posBtnOnClick);
				// Create and show the dialog
				AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(
							DialogInterface dialog) {
						((BaseActivity)context).isOwnActivity=false;
						((BaseActivity)context).dialogIsOpen=false;
						
					}
				});
				dialog.show();
				// HideBar fix
				View rootView = dialog.findViewById(android.R.id.content).getRootView();
				rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		});
	}
	
	public static void Toast(final Context context, final String message, final boolean top) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(context, message, toastDuration);
				if (top)
					toast.setGravity(Gravity.TOP,0,50);
				toast.show();
			}
		});
	}
	public static void Toast(final Context context, final String message) {
		Toast(context, message, false);
	}
	/**
	 * The duration is passed unchanged to Toast.makeText.
	 */
	public static void Toast(final Context context, final String message, final int duration, final boolean top) {
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(context, message, duration);
				if (top)
					toast.setGravity(Gravity.TOP,0,50);
				toast.show();
			}
		});
	}
	
	public static void Toast(final Context context, final String message, final int duration) {
		Toast(context, message, duration, false);
	}
	
}
