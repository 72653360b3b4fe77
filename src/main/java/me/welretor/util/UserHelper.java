package me.welretor.util;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * User display helpers.
 */
public class UserHelper {

    private UserHelper() {
    }

    /**
     * Joins the non-blank parts with single spaces, e.g. ("Ada", "Lovelace", null) gives
     * "Ada Lovelace".
     */
    public static String createUserFullName(String firstName, String lastName, String suffix) {
        StringBuilder name = new StringBuilder();
        for (String part : new String[] { firstName, lastName, suffix }) {
            if (StringUtils.isNotBlank(part)) {
                if (name.length() > 0) {
                    name.append(' ');
                }
                name.append(part.trim());
            }
        }
        return name.toString();
    }
}
