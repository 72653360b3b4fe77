package me.welretor;

import java.lang.reflect.Field;

import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.dao.DataBaseHelper;

/**
 * The application as the tests start it (robolectric.properties): each test has an application of
 * its own, so the process-wide singletons that the one before left are let go first.
 */
public class TestWelreTorApplication extends WelreTorApplication {

    @Override
    public void onCreate() {
        DataBaseHelper.sInstance = null;
        try {
            Field cache = UserContextCacheImpl.class.getDeclaredField("sInstance");
            cache.setAccessible(true);
            cache.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
