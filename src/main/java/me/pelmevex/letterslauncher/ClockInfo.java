/*
 * Builds clock text from the device's current local time: a zero-padded 24-hour time, a
 * day-and-month string, an English weekday name, and the hour as a fractional number. Each method
 * reads a fresh Calendar, so calls share no state.
 */
package me.pelmevex.letterslauncher;

import java.util.Calendar;

public class ClockInfo {
    private String getWeekdayName(int dayOfWeek){
        String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the minus one; 4 gives
        // "Wednesday".
        return days[dayOfWeek - 1];
    }

    private String getMonthName(int idx){
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "June", "July", "Aug", "Sept", "Oct", "Nov", "Dec"};
        // Calendar.MONTH is zero-based, so 0 gives "Jan" and 11 gives "Dec".
        return months[idx];
    }

    public float getHourFraction(){
        Calendar calendar = Calendar.getInstance();
        // Minutes become a fraction of the hour: 14:30 gives 14.5.
        return calendar.get(Calendar.HOUR_OF_DAY) + (calendar.get(Calendar.MINUTE)/ 60f);
    }

    String getTimeText(){
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Single digits get a leading zero: hour 7 and minute 5 give "07:05".
        String hourText = (hour > 9) ? ("" + hour) : ("0" + hour);
        String minutePad = (minute > 9) ? "" : "0";
        return hourText + ":" + minutePad + minute;
    }

    String getDateText(){
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        // Day 3 with month index 2 gives "3  Mar", with two spaces.
        return day + "  " + getMonthName(month);
    }

    String getWeekdayText(){
        return getWeekdayName(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }
}
