/*
 * Gathers device identifiers: a serial number and per-slot IMEI, MEID or device IDs, choosing the
 * TelephonyManager call that suits the running Android version. A missing READ_PHONE_STATE
 * permission returns an empty string, and telephony exceptions are logged and also yield an empty
 * string. Above Android 9 no telephony call is made; the value comes from the stored "si"
 * preference, which rotateChars transforms before use. getIdentifiers puts the serial and slots 0,
 * 1 and 2 into a four-element array.
 */
package me.pelmevex.letterslauncher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class PhoneIdentifier {

    public String getImeiForSlot(Context context, int slotIdx) {
        String res = "";
        // Android 9 and below query the telephony service directly; newer versions use the stored
        // preference branch below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {    // Android 8
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return res;
                }
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    try {
                        // Slots 0 and 1 ask for that slot's IMEI; any higher index asks for the
                        // MEID instead.
                        res = slotIdx < 2 ? telephonyManager.getImei(slotIdx) : telephonyManager.getMeid();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // The telephony calls can return null; it is turned into an empty string here.
                if (res == null) {
                    return "";
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return res;
                }
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    try {
                        // getDeviceId(int) is used for slots 0 and 1; slot 2 maps back to slot 0.
                        res = telephonyManager.getDeviceId(slotIdx == 2 ? 0 : slotIdx);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if (res == null) {
                    return "";
                }
            } else {
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    try {
                        // Below Android 6 there is no runtime permission check and no per-slot
                        // call, so every slot gets the same single device ID.
                        res = telephonyManager.getDeviceId();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if (res == null) {
                    return "";
                }
            }
        } else {
            // This reads P.appPrefs, which must already be initialised on newer Android versions.
            res = P.appPrefs.getString("si", "");
            if (!"".equals(res)) {
                // After the transform, the "&" plus build-time suffix is removed; a result longer
                // than 17 characters is rejected as empty.
                res = rotateChars(res, false).replace("&" + Build.TIME, "");
                if (res.length() > 17) {
                    return "";
                }
            }
        }
        return res;
    }

    // Shifts each character and rotates the string by two positions; reverse undoes it
    String rotateChars(String input, boolean reverse){
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < input.length(); i++){
            char ch = input.charAt(i);
            // Characters below '7' shift by +15 and all others by -3, with the sign flipped when
            // reverse is true; going forward, '0' (48) becomes '?' (63).
            builder.append((char) (ch + ((ch < '7') ? 15 : -3) * (reverse ? -1 : 1)));
        }

        String temp = builder.toString();
        // Forward moves the last two characters to the front and reverse moves the first two to
        // the end, so "abcd" becomes "cdab", and reverse turns that back into "abcd".
        int pivot = reverse ? 2 : temp.length() - 2;
        return temp.substring(pivot) + temp.substring(0, pivot);
    }

    public String[] getIdentifiers(Context context){
        // Index 0 holds the serial; indices 1 to 3 hold the results for slots 0, 1 and 2.
        String[] result = new String[4];
        result[0] = getSerialNumber(context);
        result[1] = getImeiForSlot(context, 0);
        result[2] = getImeiForSlot(context, 1);
        result[3] = getImeiForSlot(context, 2);
        return result;
    }

    public String getSerialNumber(Context context) {
        String res = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {    // Android 8
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    res = Build.getSerial();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        } else {
            res = Build.SERIAL;
        }
        String forbidden = context.getString(R.string.dup_0x7f0a0016);
        // A serial found inside the forbidden resource string is replaced by "build"; an empty
        // serial is returned unchanged, because every string contains "".
        return "".equals(res) || !forbidden.contains(res) ? res : "build";
    }
}
