/*
 * Small working replacement of a Zendesk SDK helper (not served): the string check the app calls.
 */
package com.zendesk.sdk.util;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
