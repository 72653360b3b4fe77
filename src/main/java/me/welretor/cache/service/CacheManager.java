package me.welretor.cache.service;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

/**
 * Runs caching work off the main thread, one task at a time in the order added.
 */
public class CacheManager {

    private static final String TAG = LogUtils.getTag(CacheManager.class);

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final List<Future<?>> mTasks = new CopyOnWriteArrayList<>();

    /**
     * Queues the task; the receiver, if any, hears 3 when it finished and 2 when it failed.
     */
    public void addTask(final Callable<?> task, final ResultReceiver receiver) {
        for (Future<?> done : mTasks) {
            if (done.isDone()) {
                mTasks.remove(done);
            }
        }
        mTasks.add(mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                int result = 3;
                try {
                    task.call();
                } catch (Exception e) {
                    DDLog.e(TAG, e.getMessage(), e);
                    result = 2;
                }
                if (receiver != null) {
                    receiver.send(result, Bundle.EMPTY);
                }
            }
        }));
    }

    /**
     * Cancels the tasks not yet finished, as when the user leaves the event.
     */
    public void cancelAllTask() {
        for (Future<?> task : mTasks) {
            task.cancel(true);
        }
        mTasks.clear();
    }
}
