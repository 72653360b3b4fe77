package me.welretor.db.dao;

import android.content.Context;

import java.util.List;

import me.welretor.model.BaseModel;

/**
 * Base of the DAOs: each caches the models of one type and runs the queries of its tables that
 * the content provider hands it a database for.
 */
public abstract class BaseDao {

    /**
     * The name of the model type this DAO caches.
     */
    public abstract String type();

    /**
     * Stores one model. A DAO that only serves queries stores nothing.
     */
    public void cache(Context context, BaseModel model, Object... extras) throws Exception {
    }

    /**
     * Stores a list of models, one at a time unless the DAO writes them together.
     */
    public void cacheAll(Context context, List<? extends BaseModel> data, Object... extras) throws Exception {
        for (BaseModel model : data) {
            cache(context, model, extras);
        }
    }
}
