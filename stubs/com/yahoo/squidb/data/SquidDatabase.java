/*
 * Small working replacement of SquiDB 2.x (not served), on Android's own SQLite: a database that a
 * subclass describes by name, version, tables and indexes. It creates them on first open, runs the
 * subclass's onUpgrade when the version grows (a failed or downgraded migration goes to
 * onMigrationFailed), and reads and writes models: queries as SquidCursors, fetch, persist,
 * update and delete, with values as bind arguments.
 */
package com.yahoo.squidb.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.yahoo.squidb.data.adapter.SQLiteDatabaseWrapper;
import com.yahoo.squidb.sql.Criterion;
import com.yahoo.squidb.sql.Index;
import com.yahoo.squidb.sql.Property;
import com.yahoo.squidb.sql.Query;
import com.yahoo.squidb.sql.Table;

import java.util.ArrayList;
import java.util.List;

public abstract class SquidDatabase {

    private static final String TAG = "SquidDatabase";

    private final Context mContext;
    private SQLiteOpenHelper mHelper;
    /** The open database; also set while the helper creates or upgrades it. */
    private SQLiteDatabase mDatabase;

    public SquidDatabase(Context context) {
        mContext = context.getApplicationContext();
    }

    public abstract String getName();

    protected abstract int getVersion();

    protected abstract Table[] getTables();

    protected Index[] getIndexes() {
        return null;
    }

    /**
     * Returns false when the migration failed.
     */
    protected abstract boolean onUpgrade(SQLiteDatabaseWrapper db, int oldVersion, int newVersion);

    protected void onMigrationFailed(MigrationFailedException failure) {
        throw failure;
    }

    private synchronized SQLiteDatabase getDatabase() {
        if (mDatabase == null) {
            try {
                mDatabase = getHelper().getWritableDatabase();
            } catch (MigrationFailedException e) {
                // The helper has closed the half-migrated database.
                mDatabase = null;
                mHelper = null;
                onMigrationFailed(e);
                if (mDatabase == null) {
                    mDatabase = getHelper().getWritableDatabase();
                }
            }
        }
        return mDatabase;
    }

    private SQLiteOpenHelper getHelper() {
        if (mHelper == null) {
            mHelper = new SQLiteOpenHelper(mContext, getName(), null, getVersion()) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    mDatabase = db;
                    for (Table table : getTables()) {
                        tryCreateTable(table);
                    }
                    Index[] indexes = getIndexes();
                    for (int i = 0; indexes != null && i < indexes.length; i++) {
                        tryExecSql(indexes[i].getCreateSql());
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    mDatabase = db;
                    boolean success;
                    try {
                        success = SquidDatabase.this.onUpgrade(new SQLiteDatabaseWrapper(db), oldVersion, newVersion);
                    } catch (RuntimeException e) {
                        throw new MigrationFailedException("Upgrade from " + oldVersion + " to " + newVersion + " failed", e);
                    }
                    if (!success) {
                        throw new MigrationFailedException("Upgrade from " + oldVersion + " to " + newVersion + " failed", null);
                    }
                }

                @Override
                public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    throw new MigrationFailedException("Downgrade from " + oldVersion + " to " + newVersion, null);
                }
            };
        }
        return mHelper;
    }

    private synchronized void close() {
        if (mHelper != null) {
            mHelper.close();
        }
        mHelper = null;
        mDatabase = null;
    }

    /**
     * Deletes the database file and opens it anew, with empty tables.
     */
    public synchronized void recreate() {
        close();
        mContext.deleteDatabase(getName());
        getDatabase();
    }

    private boolean tryExecSql(String sql) {
        try {
            getDatabase().execSQL(sql);
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Failed: " + sql, e);
            return false;
        }
    }

    public boolean tryCreateTable(Table table) {
        return tryExecSql(table.getCreateSql());
    }

    public boolean tryDropTable(Table table) {
        return tryExecSql("DROP TABLE IF EXISTS " + table.getName());
    }

    public boolean tryAddColumn(Property<?> property) {
        return tryExecSql("ALTER TABLE " + property.getTable().getName() + " ADD COLUMN " + property.getColumnDefinition());
    }

    private Table getTable(Class<?> modelClass) {
        for (Table table : getTables()) {
            if (table.getModelClass() == modelClass) {
                return table;
            }
        }
        throw new IllegalArgumentException("No table for " + modelClass);
    }

    /**
     * Runs the query, on the model's table when it names none.
     */
    public <T extends AbstractModel> SquidCursor<T> query(Class<T> modelClass, Query query) {
        if (query.getTable() == null) {
            query.from(getTable(modelClass));
        }
        List<String> args = new ArrayList<>();
        String sql = query.toSql(args);
        return new SquidCursor<>(getDatabase().rawQuery(sql, args.toArray(new String[args.size()])));
    }

    /**
     * The first row of the query as a model, or null.
     */
    public <T extends AbstractModel> T fetchByQuery(Class<T> modelClass, Query query) {
        SquidCursor<T> cursor = query(modelClass, query);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            T model = newModel(modelClass);
            model.readPropertiesFromCursor(cursor);
            return model;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts a model that has no id yet, else writes its changed values to its row.
     */
    public boolean persist(TableModel item) {
        return item.isSaved() ? saveExisting(item) : createNew(item);
    }

    private boolean createNew(TableModel item) {
        ContentValues values = new ContentValues(item.getDefaultValues());
        values.putAll(item.getSetValues());
        values.remove(item.getIdProperty().getName());
        long id = getDatabase().insert(getTable(item.getClass()).getName(), null, values);
        if (id == -1) {
            return false;
        }
        item.setId(id);
        item.markSaved();
        return true;
    }

    private boolean saveExisting(TableModel item) {
        ContentValues values = item.getSetValues();
        if (values.size() == 0) {
            return true;
        }
        int rows = getDatabase().update(getTable(item.getClass()).getName(), values,
                item.getIdProperty().getName() + " = ?", new String[]{String.valueOf(item.getId())});
        if (rows > 0) {
            item.markSaved();
        }
        return rows > 0;
    }

    /**
     * Writes the values set on the template to every row that matches; returns the row count.
     */
    public int update(Criterion where, TableModel template) {
        List<String> args = new ArrayList<>();
        String sql = where.toSql(args);
        return getDatabase().update(getTable(template.getClass()).getName(), template.getSetValues(), sql,
                args.toArray(new String[args.size()]));
    }

    /**
     * Deletes the rows that match; returns the row count.
     */
    public int deleteWhere(Class<? extends TableModel> modelClass, Criterion where) {
        List<String> args = new ArrayList<>();
        String sql = where.toSql(args);
        return getDatabase().delete(getTable(modelClass).getName(), sql, args.toArray(new String[args.size()]));
    }

    static <T extends AbstractModel> T newModel(Class<T> modelClass) {
        try {
            return modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class MigrationFailedException extends RuntimeException {

        public MigrationFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
