/*
 * Estimates the night and daylight lengths for the current day of the year.
 */
package me.pelmevex.utils;

import java.util.Calendar;

public class SunTimeCalculator {

    /**
     * Daylight is a fixed total minus the night value.
     */
    public float getDaylightHalfHours() {
        return 23.807333f - getNightHalfHours();
    }

    // 根据当天的太阳赤纬和固定纬度计算，结果以小时为单位
    public float getNightHalfHours() {
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_YEAR);
        // Radians are converted to degrees and then divided by 15 degrees per hour.
        return (float) ((178.55499267578125 - Math.acos(
                Math.tan(Math.cos((today + 9) * 2 * Math.PI / 365.0) * 0.409066391572982) *
                        Math.tan(0.5447696079733974)) * 180.0 / Math.PI) / 15.0);
    }
}
