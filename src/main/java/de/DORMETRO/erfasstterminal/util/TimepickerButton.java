/*
 * A button that shows a Time as its text and, on click, opens a dialog with a TimePicker whose
 * minutes follow the set interval. If the picker's internal minute NumberPicker can be reached
 * through reflection, its values are replaced by the interval steps. The picker then holds list
 * positions, which IntervallMinuteHelper converts to and from minutes. Otherwise the shared
 * rounding listener from TimePickerUtil snaps free minute choices. Pressing OK stores a new Time,
 * refreshes the text and passes a clone to the OnChangeListener. While the dialog is shown, the
 * owning BaseActivity's isOwnActivity flag is true.
 */
package de.DORMETRO.erfasstterminal.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import de.DORMETRO.erfasstterminal.BaseActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TimepickerButton extends Button {
	private Context context;
	private Time time;
	private Time upperBound;
	private Time lowerBound;
	private int intervall;
	private IntervallMinuteHelper minuteHelper;
	private TimePickerUtil.CustomTimeChangedListener timeChangedListener;
	private TimepickerButton.OnChangeListener onChangeListener;
	private TimepickerButton.OnOpenListener onOpenListener;
	
	public interface OnChangeListener {
		public void onChange(TimepickerButton source, Time time);
	}
	
	public interface OnOpenListener {
		public void onOpen(TimepickerButton source);
	}
	
	/**
	 * The context must be an Activity. The text is posted through runOnUiThread, so setTime may
	 * also be called off the UI thread.
	 */
	private void updateText() {
		final TimepickerButton self = this;
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows only the first five characters of Time.toString().
				self.setText(time.toString().substring(0, 5));
			}
		});
	}
	
	private void setOnClickListener() {
		final TimepickerButton self = this;
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity)context).isOwnActivity=true;
				AlertDialog.Builder popup = new AlertDialog.Builder(context);
					final TimePicker tPick = new TimePicker(context);
					// Wenn das Intervall gesetzt werden konnte, Minute über die Position setzen
					final boolean intervallGesetzt = setTimePickerIntervall(tPick, intervall);
					if(intervallGesetzt){
						tPick.setCurrentMinute(minuteHelper.getPosition(time.getMinutes()));
					} else {
						// Fallback path: the picker keeps all 60 minutes, and the shared listener,
						// set to this button's interval, rounds choices that are off the grid.
						tPick.setOnTimeChangedListener(TimePickerUtil.IntervalTimeChangedListener15);
						TimePickerUtil.IntervalTimeChangedListener15.setInterval(intervall);
						tPick.setCurrentMinute(time.getMinutes());
					}				
				

				// The hour is set after the minute, which the reflection path has already placed
				// as a position.
				tPick.setCurrentHour(time.getHour());
				tPick.setIs24HourView(true);
				popup.setView(tPick);
				popup.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// In the reflection path the picker's current minute is a list
								// position, so minuteHelper converts it back to a minute before
								// the new Time is built.
								time = new Time(tPick.getCurrentHour(), intervallGesetzt ? minuteHelper.getMinute(tPick.getCurrentMinute()) : tPick.getCurrentMinute());
								updateText();
								if(onChangeListener != null){
									// The listener receives the result of clone(), not the stored
									// field itself.
									onChangeListener.onChange(self, (Time)time.clone());
								}
							}
						});
				// Cancel has no listener of its own; closing the dialog still runs the dismiss
				// listener below, which resets the flag.
				popup.setNegativeButton("Abbrechen", null);
				AlertDialog dialog = popup.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						((BaseActivity)context).isOwnActivity=false;
						
					}
				});
				dialog.show();
				
				// Called right after show(), not when the dialog closes.
				if(onOpenListener != null){
					onOpenListener.onOpen(self);
				}
			}
		});
	}
	
	public TimepickerButton (Context context) {  
		this(context, null);
	}
	
	public TimepickerButton (Context context, AttributeSet attr){
		this(context, attr, android.R.attr.buttonStyle);
	}
	
	/**
	 * Starts with interval 1 and a fresh Time. The updateText call here already needs the context
	 * to be an Activity.
	 */
	public TimepickerButton (Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		this.context = context;
		time = new Time();
		intervall = 1;
		minuteHelper = new IntervallMinuteHelper(intervall);
		timeChangedListener = new TimePickerUtil.CustomTimeChangedListener(intervall);
		updateText();
		setOnClickListener();
	}
	
	public void setTime(Time time) {
		this.time = (Time) time.clone();
		updateText();
	}
	
	public void setIntervall (int intervall) {
		this.intervall = intervall;
		// The helper is updated together with the field, so the next dialog converts positions
		// with the same interval.
		minuteHelper.setIntervall(intervall);
	}
	
	public void setLowerBound (Time time) {
		// Stores the result of clone(), not the caller's object.
		this.lowerBound = (Time) time.clone();
	}
	
	public void setUpperBound (Time time) {
		this.upperBound = (Time) time.clone();
	}
	
	public Time getTime () {
		return (Time) time.clone();
	}
	
	public void setOnChangeListener (OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}
	
	public void setOnOpenListener (OnOpenListener onOpenListener) {
		this.onOpenListener = onOpenListener;
	}
	
	// Ab Android 3.0 (SDK 11) wird der interne Minuten-Picker per Reflection geholt
	private boolean setTimePickerIntervall (TimePicker timePicker, int minuteIntervall){
		// Methode wird nur ausgeführt wenn Android-Version >= 3
		if (Build.VERSION.SDK_INT >= 11) {
			// minuteIntervall must be positive, or i never reaches 60. Interval 15 builds "00",
			// "15", "30", "45" with a maximum value of 3; interval 1 builds 60 entries up to 59.
			try {
				// Klasse mit Hilfe von Reflection holen
				Class<?> idClass = Class.forName("com.android.internal.R$id");
				// "Attribut" holen
				Field timePickerField = idClass.getField("minute");
				List<String> minuten = new ArrayList<String>();
				for( int i=0; i<60; i+= minuteIntervall)
					// Ganze Zahl mit führender Null
					minuten.add(String.format("%02d", i));
				// Pickerattribut mit der ID aus Feld "timePickerField" holen
				NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(timePickerField.getInt(null));
				// Minimalwert
				minutePicker.setMinValue(0);
				// Maximalwert ist der letzte Index der Minutenliste
				minutePicker.setMaxValue(minuten.size()-1);
				// Bezeichner setzen
				minutePicker.setDisplayedValues( minuten.toArray(new String[minuten.size()]) );
				// Erfolg
				return true;
			} catch (Exception e) {
				// Any failure, including a missing internal id class, falls through to return
				// false, and the caller then uses the rounding listener.
				e.printStackTrace();
			} catch (NoClassDefFoundError e){
				e.printStackTrace();
			}
		}
		// Fehler, entweder falsches Android oder Reflection-Fehler
		return false;
	}

}
