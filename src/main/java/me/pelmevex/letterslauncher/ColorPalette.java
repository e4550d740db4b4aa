/*
 * Holds two fixed tables of color ints and returns a random entry from the first. Math.random()
 * times 15, truncated, gives an index from 0 to 14.
 */
package me.pelmevex.letterslauncher;

class ColorPalette {
    private static final int[] vividColors = {-1762269, -1499549, -6543440, -10011977, -12627531, -11110404,
            -16537100, -16728876, -16738680, -14312668, -7617718, -3285959, -16121, -26624, -43230},
            softColors = {15014947, 15277667, 10233776, 6765239, 4149685, 5666812,
                          240116, 48340, 38536, 2464548, 9159498, 13491257, 16761095, 16750592, 16733986};

    static int randomColor() {
        return vividColors[(int) (Math.random() * vividColors.length)];
    }
}
