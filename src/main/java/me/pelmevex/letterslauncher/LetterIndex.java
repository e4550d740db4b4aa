/*
 * Turns words into index letters for alphabetical grouping. Chinese characters are converted
 * through pinyin4j to upper-case toneless pinyin, and ASCII letters are upper-cased. Any other
 * character becomes '#'. firstLetterKey gives one key for a word's first character, and
 * toIndexLetters gives one letter for each character, skipping spaces. The pinyin format is set up
 * once in the static block and shared by every call.
 */
package me.pelmevex.letterslauncher;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.regex.Pattern;

class LetterIndex {
    private static final HanyuPinyinOutputFormat PINYIN_FORMAT = new HanyuPinyinOutputFormat();

    static {
        PINYIN_FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        PINYIN_FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        PINYIN_FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    // A Chinese character gives its upper-case pinyin; any other character comes back unchanged.
    private static String toPinyin(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, PINYIN_FORMAT);
            // Characters with several readings use the first one.
            if (readings != null && readings.length > 0) {
                return readings[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return String.valueOf(c);
    }

    // 단어의 첫 글자 키 반환
    static char firstLetterKey(String word) {
        if (word != null && word.length() > 0) {
            String letters = toPinyin(word.charAt(0));
            // Only the first letter of the pinyin is kept, so a reading such as ZHONG gives 'Z'.
            char letter = letters.charAt(0);
            // 영문일 경우 대문자로
            if(Pattern.compile("[a-zA-Z]").matcher("" + letter).matches()) {
                letter = Character.toUpperCase(letter);
                return letter;
            }
        }
        return '#';
    }

    // 전체 글자 반환
    static String toIndexLetters(String word) {
        StringBuilder sb = new StringBuilder();
        char letter;
        // For example, "My App 2" gives "MYAPP#": letters are upper-cased, spaces are dropped and
        // the digit becomes '#'.
        for (int i = 0, l = word.length(); i < l; i++){
            // 첫문자열 단위
            String letters = toPinyin(word.charAt(i));
            letter = letters.charAt(0);
            if(Pattern.compile("[a-zA-Z]").matcher("" + letter).matches()) {
                // 영문일경우 대문자로
                letter = Character.toUpperCase(letter);
            } else if (letter == ' ') {
                continue;
            } else {
                // 영문이 아닐 경우 특수문자 취급
                letter = '#';
            }
            // 문자열 붙이기
            sb.append(letter);
        }
        return sb.toString();
    }
}
