package me.welretor.cache.service;

import java.util.List;
import java.util.concurrent.Callable;

import me.welretor.WelreTorApplication;
import me.welretor.db.dao.BaseDao;
import me.welretor.model.BaseModel;

/**
 * Caches a list of models with their DAO when the cache manager runs it.
 */
public class ListCacheCallable<T extends BaseModel> implements Callable<Boolean> {

    private final BaseDao mDao;
    private final List<T> mData;

    public ListCacheCallable(BaseDao dao, List<T> data) {
        mDao = dao;
        mData = data;
    }

    @Override
    public Boolean call() throws Exception {
        mDao.cacheAll(WelreTorApplication.getInstance(), mData);
        return true;
    }
}
