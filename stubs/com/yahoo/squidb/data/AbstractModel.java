/*
 * Small working replacement of SquiDB 2.x (not served): the base of the generated models. A model
 * keeps the values read from the database and, apart from them, the values set since, both in
 * ContentValues keyed by column name; get() reads the set value first, then the read one, then the
 * model's default. Models are Parcelable through ModelCreator and can be cloned.
 */
package com.yahoo.squidb.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.yahoo.squidb.sql.Property;

import java.lang.reflect.Array;

public abstract class AbstractModel implements Parcelable, Cloneable {

    /** Values as read from, or last written to, the database. */
    protected ContentValues values;

    /** Values set since then, not yet written. */
    protected ContentValues setValues;

    public abstract ContentValues getDefaultValues();

    protected abstract Creator<? extends AbstractModel> getCreator();

    public <T> T get(Property<T> property) {
        String name = property.getName();
        if (setValues != null && setValues.containsKey(name)) {
            return property.cast(setValues.get(name));
        }
        if (values != null && values.containsKey(name)) {
            return property.cast(values.get(name));
        }
        return property.cast(getDefaultValues().get(name));
    }

    public <T> void set(Property<T> property, T value) {
        if (setValues == null) {
            setValues = new ContentValues();
        }
        put(setValues, property.getName(), value);
    }

    /**
     * Replaces this model's values with the columns of the cursor's current row.
     */
    public void readPropertiesFromCursor(SquidCursor<?> cursor) {
        values = new ContentValues();
        setValues = null;
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            put(values, cursor.getColumnName(i), readColumn(cursor, i));
        }
    }

    /**
     * Sets the given properties that the ContentValues hold, as if each were set() on the model.
     */
    public void readPropertiesFromContentValues(ContentValues contentValues, Property<?>... properties) {
        for (Property<?> property : properties) {
            if (contentValues.containsKey(property.getName())) {
                if (setValues == null) {
                    setValues = new ContentValues();
                }
                put(setValues, property.getName(), property.cast(contentValues.get(property.getName())));
            }
        }
    }

    /** The values to write: all set values. */
    ContentValues getSetValues() {
        return setValues == null ? new ContentValues() : setValues;
    }

    /** After a write: the set values now stand in the database. */
    void markSaved() {
        if (values == null) {
            values = new ContentValues();
        }
        if (setValues != null) {
            values.putAll(setValues);
            setValues = null;
        }
    }

    @Override
    public AbstractModel clone() {
        try {
            AbstractModel clone = (AbstractModel) super.clone();
            clone.values = values == null ? null : new ContentValues(values);
            clone.setValues = setValues == null ? null : new ContentValues(setValues);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(values, flags);
        dest.writeParcelable(setValues, flags);
    }

    private static Object readColumn(Cursor cursor, int index) {
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            case Cursor.FIELD_TYPE_NULL:
                return null;
            default:
                return cursor.getString(index);
        }
    }

    private static void put(ContentValues target, String key, Object value) {
        if (value == null) {
            target.putNull(key);
        } else if (value instanceof String) {
            target.put(key, (String) value);
        } else if (value instanceof Long) {
            target.put(key, (Long) value);
        } else if (value instanceof Integer) {
            target.put(key, (Integer) value);
        } else if (value instanceof Boolean) {
            target.put(key, (Boolean) value);
        } else if (value instanceof Double) {
            target.put(key, (Double) value);
        } else if (value instanceof byte[]) {
            target.put(key, (byte[]) value);
        } else {
            throw new IllegalArgumentException("Unsupported value type for " + key + ": " + value.getClass());
        }
    }

    /**
     * Rebuilds models of one class from a Parcel; each generated model has one as its CREATOR.
     */
    public static class ModelCreator<T extends AbstractModel> implements Parcelable.Creator<T> {

        private final Class<T> mModelClass;

        public ModelCreator(Class<T> modelClass) {
            mModelClass = modelClass;
        }

        @Override
        public T createFromParcel(Parcel source) {
            T model = SquidDatabase.newModel(mModelClass);
            model.values = source.readParcelable(ContentValues.class.getClassLoader());
            model.setValues = source.readParcelable(ContentValues.class.getClassLoader());
            return model;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T[] newArray(int size) {
            return (T[]) Array.newInstance(mModelClass, size);
        }
    }
}
