/*
 * Rounds clock times to minute intervals and puts them into TimePickers or button texts, using
 * Calendar arithmetic in prepareTimeUp and prepareTimeDown, with prepareMathematical choosing
 * between the two. Each prepareTimePicker overload attaches the one static
 * CustomTimeChangedListener and sets its interval. All pickers prepared here therefore share one
 * step size, and the last call decides it. While the user scrolls, that listener snaps off-grid
 * minutes back onto the grid, briefly swapping in a no-op listener so its own corrections do not
 * call it again. The getDayOfWeek overloads turn Calendar and Date weekday numbers into a
 * Monday-based index from 0 to 6.
 */
package de.DORMETRO.erfasstterminal.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimePickerUtil {

    private static final int TICKS_PER_MINUTE = 600000000;
    /**
     * No-op listener placed on a picker while the rounding listener writes corrected values, so
     * those writes do not run the rounding logic a second time.
     */
    private static TimePicker.OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener() {
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        }
    };
    /**
     * Shared by every picker set up here and by TimepickerButton's fallback path; setInterval on
     * it changes the step for all of them at once.
     */
    public static TimePickerUtil.CustomTimeChangedListener IntervalTimeChangedListener15 = new TimePickerUtil.CustomTimeChangedListener(15);


    /**
     * Minutenauswahl in Intervallen von intervallMinuten Minuten
     * @param currentActivity Activity, die den TimePicker enthält
     * @param id die ID des zu befüllenden TimePickers
     * @param setDown true: auf das Intervall abrunden, sonst aufrunden
     */
    public static void prepareTimePicker(Activity currentActivity, int id, boolean setDown, int intervallMinuten) {
        // The cast has no null check, so id must name a TimePicker in the activity's current
        // layout.
        TimePicker myTimePicker = (TimePicker) currentActivity.findViewById(id);
        myTimePicker.setIs24HourView(true);
        myTimePicker.setOnTimeChangedListener(TimePickerUtil.IntervalTimeChangedListener15);
        // intervallMinuten must be positive; zero makes the % in the rounding methods throw
        // ArithmeticException.
        IntervalTimeChangedListener15.setInterval(intervallMinuten);
        Date date;
        // Rounds the current time, e.g. 10:52 with interval 15 becomes 10:45 when rounding down
        // and 11:00 when rounding up.
        if (setDown) {
            date=TimePickerUtil.prepareTimeDown(new Date(),intervallMinuten);
        } else {
            date=TimePickerUtil.prepareTimeUp(new Date(),intervallMinuten);
        }
        // The hour is set before the minute; both come from the deprecated Date getters, which
        // read the device's default time zone.
        myTimePicker.setCurrentHour(date.getHours());
        myTimePicker.setCurrentMinute(date.getMinutes());


    }



    /**
     * Button mit der aktuellen Zeit in Intervallen von intervallMinuten Minuten versehen.
     * @param currentActivity Activity, die den Button enthält
     * @param id die ID des zu befüllenden Buttons
     * @param setDown true: auf das Intervall abrunden, sonst aufrunden
     */
    public static void prepareTimePickerButton(Activity currentActivity, int id, boolean setDown, int intervallMinuten) {
        Button myButton = (Button) currentActivity.findViewById(id);
        Date date;
        if (setDown) {
            date=TimePickerUtil.prepareTimeDown(new Date(),intervallMinuten);
        } else {
            date=TimePickerUtil.prepareTimeUp(new Date(),intervallMinuten);
        }
        // Zero-padded 24-hour text, e.g. 9:05 is shown as "09:05".
        String buttonText = String.format("%02d:%02d",date.getHours(),date.getMinutes());
        myButton.setText(buttonText);

    }


    /**
     * Minutenauswahl in Intervallen von intervallMinuten Minuten
     * @param currentView View, die den TimePicker enthält oder selbst ist
     * @param id die ID des zu befüllenden TimePickers
     * @param setDown true: auf das Intervall abrunden, sonst aufrunden
     */
    public static void prepareTimePicker(View currentView, int id, boolean setDown, int intervallMinuten) {
        TimePicker myTimePicker = (TimePicker) currentView.findViewById(id);
        // If the lookup finds nothing and the passed view's own id matches, that view itself is
        // used as the picker.
        if (myTimePicker == null && currentView.getId() == id){
            myTimePicker = (TimePicker)currentView;
        }
        myTimePicker.setIs24HourView(true);
        myTimePicker.setOnTimeChangedListener(TimePickerUtil.IntervalTimeChangedListener15);
        IntervalTimeChangedListener15.setInterval(intervallMinuten);
        Date date;
        if (setDown) {
            date=TimePickerUtil.prepareTimeDown(new Date(),intervallMinuten);
        } else {
            date=TimePickerUtil.prepareTimeUp(new Date(),intervallMinuten);
        }
        myTimePicker.setCurrentHour(date.getHours());
        myTimePicker.setCurrentMinute(date.getMinutes());
    }

    /**
     * Same setup as the View overload, but rounds the supplied date instead of the current time.
     * The rounding works on a Calendar, so only the local parameter is replaced.
     */
    public static void prepareTimePicker(View currentView, int id, Date date, boolean setDown, int intervallMinuten) {
        TimePicker myTimePicker = (TimePicker) currentView.findViewById(id);
        myTimePicker.setIs24HourView(true);
        myTimePicker.setOnTimeChangedListener(TimePickerUtil.IntervalTimeChangedListener15);
        IntervalTimeChangedListener15.setInterval(intervallMinuten);

        if (setDown) {
            date=TimePickerUtil.prepareTimeDown(date,intervallMinuten);
        } else {
            date=TimePickerUtil.prepareTimeUp(date,intervallMinuten);
        }
        myTimePicker.setCurrentHour(date.getHours());
        myTimePicker.setCurrentMinute(date.getMinutes());
    }

    /**
     * Rounds to the nearer boundary, comparing the rest with intervallMinuten/2 in integer
     * division. With 15 the threshold is 7: minute 36 (rest 6) goes down to 30, and minute 37
     * (rest 7) goes up to 45.
     */
    public static Date prepareMathematical(Date date, int intervallMinuten) {
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(date);
        long rest = currentCalendar.get(Calendar.MINUTE) % intervallMinuten;
        if (rest < (intervallMinuten/2)) {
            return prepareTimeDown(date, intervallMinuten);
        } else {
            return prepareTimeUp(date, intervallMinuten);
        }

    }

    public static Date prepareTimeUp(Date date, int intervallMinuten) {
        Calendar currentCalendar = new GregorianCalendar();
        currentCalendar.setTime(date);
        // Seconds and milliseconds are cleared first, so an exact boundary such as 10:45:30 only
        // loses its seconds and stays 10:45.
        currentCalendar.set(Calendar.SECOND, 0);
        currentCalendar.set(Calendar.MILLISECOND, 0);
        int restZeitInMinuten = currentCalendar.get(Calendar.MINUTE) % intervallMinuten;
        if (restZeitInMinuten > 0) { // false == Minute liegt genau auf dem Intervall

            int restIntervall = intervallMinuten - restZeitInMinuten;
            // Calendar.add carries into the hour and the day, so 23:52 with interval 15 becomes
            // 00:00 of the next day.
            currentCalendar.add(Calendar.MINUTE, restIntervall); // bis zur nächsten Intervallgrenze
        }
        return currentCalendar.getTime();
    }

    public static Date prepareTimeDown(Date date, int intervallMinuten) {
        Calendar currentCalendar = new GregorianCalendar();
        currentCalendar.setTime(date);
        currentCalendar.set(Calendar.SECOND, 0);
        currentCalendar.set(Calendar.MILLISECOND, 0);
        // Subtracts the remainder of the minute, e.g. 10:52:40 with 15 becomes 10:45:00; the
        // result never leaves the current hour.
        currentCalendar.add(Calendar.MINUTE, -(currentCalendar.get(Calendar.MINUTE) % intervallMinuten));
        return currentCalendar.getTime();
    }


    
    /**
     * Snaps the picker's minute onto multiples of mInterval each time the user changes the time.
     */
    public static class CustomTimeChangedListener implements TimePicker.OnTimeChangedListener {

        public int mInterval = 15;

        public CustomTimeChangedListener(int interval) {
            mInterval = interval;
        }

        public void setInterval(int interval) {
            mInterval = interval;
        }

        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            if (minute % mInterval == 0) {
                // Wenn die Zeit dem Intervall entspricht, ist keine Korrektur notwendig.
                return;
            }

            // The listener is swapped out before writing, so setCurrentHour and setCurrentMinute
            // do not call onTimeChanged again with the corrected value.
            view.setOnTimeChangedListener(mNullTimeChangedListener);



            try {
                int roundedMinute;
                int mod = minute % mInterval;
                // A remainder of 1 means the user stepped up one minute from a boundary, so the
                // minute jumps to the next boundary. Any other remainder drops to the boundary
                // below, e.g. with 15, stepping down from 45 to 44 gives 30.
                if (mod == 1){
                    roundedMinute = minute + mInterval - mod;
                } else {
                    roundedMinute = minute - mod;
                }
                // With 15, minute 46 stepped up gives 60, which is shown as 0 of the next hour.
                if (roundedMinute == 60) {
                    // The hour wraps with % 24, so 23:46 with interval 15 becomes 00:00.
                    view.setCurrentHour((hourOfDay + 1) % 24);
                }
                view.setCurrentMinute(roundedMinute == 60 ? 0 : roundedMinute);

            } catch (Exception e) {

                // Der Picker wirft manchmal Exceptions, diese werden ignoriert
            }

            // Reattaches the shared static listener once the correction has been written.
            view.setOnTimeChangedListener(IntervalTimeChangedListener15);


        }

    }
    public static int getDayOfWeek () {
        // Calendar.DAY_OF_WEEK numbers Sunday 1 through Saturday 7 in every locale, so the locale
        // here does not change the index.
        Calendar cal = Calendar.getInstance(Locale.GERMANY);
        return TimePickerUtil.getDayOfWeek(cal);
    }

    public static int getDayOfWeek(Calendar cal){
        // Shifting by 2 gives Monday 0 through Saturday 5; Sunday's -1 becomes 6.
        int day = cal.get(Calendar.DAY_OF_WEEK) - 2;
        if (day < 0){
            return 6;
        } else {
            return day;
        }
    }
    public static int getDayOfWeek(Date date){
        // Date.getDay counts Sunday as 0, so subtracting 1 gives Monday 0, and Sunday's -1 becomes
        // 6, matching the Calendar overload.
        int day = date.getDay() - 1;
        if (day < 0){
            return 6;
        } else {
            return day;
        }
    }
}
