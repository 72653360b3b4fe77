package me.welretor.model;

import android.content.ContentProviderOperation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * Base of the server models: the id, the time of the last change and the disabled flag that every
 * synced object carries.
 */
public class BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String id;
    protected Date updated;
    protected boolean isDisabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public void setDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    /**
     * The operations that store this model through the content provider. A model that has no
     * table of its own has none.
     */
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
        return new ArrayList<>();
    }

    /**
     * Orders models by their updated time, oldest first; a model without one sorts before all
     * others, so the last element of a sorted list holds the latest time.
     */
    public static class TimingsComparator implements Comparator<BaseModel> {
        @Override
        public int compare(BaseModel lhs, BaseModel rhs) {
            if (lhs.getUpdated() == null) {
                return rhs.getUpdated() == null ? 0 : -1;
            }
            if (rhs.getUpdated() == null) {
                return 1;
            }
            return lhs.getUpdated().compareTo(rhs.getUpdated());
        }
    }
}
