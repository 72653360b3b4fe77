/*
 * Small working replacement of SquiDB 2.x (not served): a WHERE condition, kept as SQL with '?'
 * placeholders and its values, which go to SQLite as bind arguments.
 */
package com.yahoo.squidb.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Criterion {

    private final String mSql;
    private final List<Object> mArgs;

    Criterion(String sql, Object... args) {
        mSql = sql;
        mArgs = Arrays.asList(args);
    }

    public static Criterion and(Criterion... criteria) {
        return join(" AND ", criteria);
    }

    public static Criterion or(Criterion... criteria) {
        return join(" OR ", criteria);
    }

    private static Criterion join(String operator, Criterion... criteria) {
        StringBuilder sql = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Criterion criterion : criteria) {
            sql.append(sql.length() == 0 ? "(" : operator + "(").append(criterion.mSql).append(')');
            args.addAll(criterion.mArgs);
        }
        return new Criterion(sql.toString(), args.toArray());
    }

    /**
     * Returns the SQL of this condition and appends its bind arguments to args, in order.
     * Booleans bind as 1 or 0, like the columns that hold them.
     */
    public String toSql(List<String> args) {
        for (Object arg : mArgs) {
            args.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg));
        }
        return mSql;
    }
}
