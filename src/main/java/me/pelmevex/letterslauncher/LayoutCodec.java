/*
 * Packs an icon layout, a folder name and the screen width into one <layout>…</layout> string, and
 * unpacks it for another width by scaling each comma-separated x position. Decoding splits on '&'
 * and needs exactly three parts, so a round trip works only when neither the folder name nor the
 * layout contains '&'. Any malformed part makes decodeLayout return null.
 */
package me.pelmevex.letterslauncher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LayoutCodec {
    /**
     * Searches text with regex. Returns group 1 of the first match, or "" when nothing matches.
     */
    private String findGroup(String text, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    String encodeLayout(String iconLayout, String folderName, int screenWidth) {
        return "<layout>" + screenWidth + "&" + folderName + "&" + iconLayout + "</layout>";
    }

    String[] decodeLayout(String original, int targetWidth) {
        String group = findGroup(original, "<layout>(.*?)</layout>");
        String[] values = group.split("&");
        if (values.length != 3) {
            return null;
        }
        int oldWidth = 0;
        try {
            oldWidth = Integer.parseInt(values[0]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        // Scale every stored x position from the old width to the target width
        float factor = (float) targetWidth / oldWidth;
        // split drops trailing empty strings, so "100,200," parses; an empty layout or ",," yields
        // an empty entry that fails parseInt and makes the whole decode return null. The output
        // keeps a trailing comma: "100,200" at factor 0.5 becomes "50,100,".
        String[] strXLoc = values[2].split(",");
        StringBuilder newLayout = new StringBuilder();
        for (String x : strXLoc) {
            try {
                int xLoc = Integer.parseInt(x);
                newLayout.append((int) (xLoc * factor));
                newLayout.append(",");
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            }
        }
        // Returns the folder name and then the scaled layout; the stored width is not returned.
        return new String[]{values[1], newLayout.toString()};
    }
}
