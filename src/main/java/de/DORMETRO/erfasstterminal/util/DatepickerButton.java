/*
 * Shows a date as the button text and opens a date picker dialog on click, keeping the picked day
 * in a private calendar. Setters and the getter copy Calendars in and out, so callers never hold
 * the stored instance. Optional lower and upper bounds limit the dialog's range, and an optional
 * listener gets a copy after each pick. The context must be a BaseActivity, since text updates
 * cast it to Activity and clicks cast it to BaseActivity.
 */
package de.DORMETRO.erfasstterminal.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import de.DORMETRO.erfasstterminal.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatepickerButton extends Button
{
	private Context context;
	private Calendar calendar;
	private Calendar lowerBound;
	private Calendar upperBound;
	private OnChangeListener onChangeListener;
	
	public DatepickerButton(Context context)
	{
		this(context, null, android.R.attr.buttonStyle);
	}
	
	public DatepickerButton(final Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.buttonStyle);
	}
	
	public DatepickerButton(final Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		// Starts at the current date and time; getCalendar strips the time part when reading.
		calendar = Calendar.getInstance();	
		updateText();
		setOnClickListener();
	}
	
	private void updateText()
	{
		final DatepickerButton self = this;
		((Activity)context).runOnUiThread(new Runnable() {
			public void run() {
				// Weekday, day, abbreviated month and year in the device locale; a new formatter
				// is built on each update.
				SimpleDateFormat sdf = new SimpleDateFormat("EE d. MMM yyyy", Locale.getDefault());
				self.setText(sdf.format(calendar.getTime()));
			}
		});
	}
	
	private void setOnClickListener()
	{
		final DatepickerButton self = this;
		setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				((BaseActivity)context).isOwnActivity = true;
				DatePickerDialog dp = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The picker's month is zero-based like Calendar's, so the values go in
						// unchanged; the stored time of day is kept.
						calendar.set(year, monthOfYear, dayOfMonth);
						updateText();
						if(onChangeListener != null)
							onChangeListener.onChange(self, (Calendar)calendar.clone());
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				// Bounds are read on each click, so bounds set after construction apply to the
				// next dialog opened.
				if(lowerBound != null)
					dp.getDatePicker().setMinDate(lowerBound.getTimeInMillis());
				if(upperBound != null)
					dp.getDatePicker().setMaxDate(upperBound.getTimeInMillis());
				dp.getDatePicker().setCalendarViewShown(false);
				
				dp.setOnDismissListener(new DialogInterface.OnDismissListener(){
					public void onDismiss(DialogInterface arg0) {
						((BaseActivity)context).isOwnActivity = false;
					}
					
				});
				dp.show();
			}
		});
	}
	
	public void setCalendar(Calendar date)
	{
		calendar = (Calendar)date.clone();
		updateText();
	}
	
	public void setLowerBound(Calendar bound)
	{
		lowerBound = bound != null ? (Calendar)bound.clone() : null;
	}
	
	public void setUpperBound(Calendar bound)
	{
		upperBound = bound != null ? (Calendar)bound.clone() : null;
	}
	
	public Calendar getCalendar()
	{
		Calendar clone = (Calendar)calendar.clone();
		// Resets only the copy to midnight, e.g. 14:35:20.500 becomes 00:00:00.000 of the same
		// day; the stored calendar keeps its time.
		clone.set(Calendar.HOUR_OF_DAY, clone.getActualMinimum(Calendar.HOUR_OF_DAY));
		clone.set(Calendar.MINUTE, clone.getActualMinimum(Calendar.MINUTE));
		clone.set(Calendar.SECOND, clone.getActualMinimum(Calendar.SECOND));
		clone.set(Calendar.MILLISECOND, clone.getActualMinimum(Calendar.MILLISECOND));
		return clone;
	}
	
	public void setOnChangeListener(OnChangeListener listener)
	{
		onChangeListener = listener;
	}
	
	public interface OnChangeListener {
		void onChange(DatepickerButton button, Calendar newDate);
	}
}
