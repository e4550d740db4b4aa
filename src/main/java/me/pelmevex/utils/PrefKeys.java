/*
 * Holds string keys for stored settings; the fields are static and not final, so any code may
 * reassign them.
 */
package me.pelmevex.utils;

public class PrefKeys {
    public static String keyAlpha = "lb_alpha";
    public static String keyType = "lb_type";
    public static String keyLetterBackground = "letter_background";
    public static String keyCagedApps = "caged_apps";
    public static String keyHideApps = "hide_apps";
    public static String keyNoteText = "note_text";

}
