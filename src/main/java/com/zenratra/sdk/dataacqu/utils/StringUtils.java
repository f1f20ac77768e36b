/*
 * Null-safe checks for empty text: isNotEmpty is the negation of isEmpty, and isBlank also counts
 * text that trims to nothing.
 */
package com.zenratra.sdk.dataacqu.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /** True for null, empty and whitespace-only text. */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }
}
