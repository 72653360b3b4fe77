package me.welretor.db.dao;

import java.util.regex.Pattern;

/**
 * Helpers for the DAOs' SQL.
 */
public class DAOUtils {

    private static final Pattern ID_PATTERN = Pattern.compile("[0-9]+");

    /**
     * Ids are numbers; some queries put them into the SQL text, so anything else is refused.
     */
    public static boolean isValidId(String id) {
        return id != null && ID_PATTERN.matcher(id).matches();
    }

    /**
     * The projection as the column list of a SELECT; no projection selects every column.
     */
    public static String getColumsfromProj(String[] projection) {
        if (projection == null || projection.length == 0) {
            return "*";
        }
        StringBuilder columns = new StringBuilder();
        for (String column : projection) {
            if (columns.length() > 0) {
                columns.append(", ");
            }
            columns.append(column);
        }
        return columns.toString();
    }

    /**
     * count placeholders for an IN clause, e.g. 3 gives "?,?,?".
     */
    public static String makePlaceholders(int count) {
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        return placeholders.toString();
    }
}
