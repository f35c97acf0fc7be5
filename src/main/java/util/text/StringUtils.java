/*
 * Provides string checks and a helper that overwrites a range of characters with one repeated
 * character.
 */
package util.text;

import java.util.regex.Pattern;

public abstract class StringUtils {

    public static boolean isValidText(String value) {
        // Matches 0 to 20 characters from the listed set, so an empty string is valid and 21
        // characters are not.
        String regex = "^[a-zA-Z0-9\\-_+*#.()/%!\"$\\\\/=?:,;\\{\\[\\]}~<>| ]{0,20}$";
        return Pattern.matches(regex, value);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String replaceRange(String source, int start, int end, char toReplace) {
        String result = "";
        if(source == null || source.equals("")) {
            return result;
        }
        // Start is clamped to 0 and end to the length; replaceRange("abcdef", 1, 3, '*') gives
        // "a**def".
        if(start < 0) {
            start = 0;
        }
        if(end > source.length()) {
            end = source.length();
        }
        // A start past the end, after clamping, returns an empty string rather than the source.
        if(start > end) { //StringIndexOutOfBoundsException
            return result;
        }
        int replacementLength = end - start;
        if(replacementLength == 0) {
            return source;
        }
        StringBuilder builder = new StringBuilder(replacementLength);
        for(int i = 0; i < replacementLength; i++) {
            builder.append(toReplace);
        }
        result = source.substring(0, start) + builder.toString() + source.substring(start + replacementLength);
        return result;
    }
}
