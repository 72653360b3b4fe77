/*
 * Small working replacement of Tasker (com.mastertechsoftware.tasker, not served): runs a chain of
 * tasks in order, each on a background thread (addTask) or on the main thread (addUITask). A task
 * hands its result to the next one; a paused task holds the chain until setPaused(false), and a
 * task that sets shouldContinue to false, or throws, ends it.
 */
package com.mastertechsoftware.tasker;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Tasker {

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Tasker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<DefaultTask> mTasks = new ArrayList<>();
    private final List<Boolean> mOnMainThread = new ArrayList<>();
    private int mNext;
    private Object mPreviousResult;

    public static Tasker create() {
        return new Tasker();
    }

    public Tasker addTask(DefaultTask task) {
        return add(task, false);
    }

    public Tasker addUITask(DefaultTask task) {
        return add(task, true);
    }

    private Tasker add(DefaultTask task, boolean onMainThread) {
        mTasks.add(task);
        mOnMainThread.add(onMainThread);
        return this;
    }

    public void run() {
        runNext();
    }

    /**
     * Starts the next task, if any; called again by a task once it has finished and is not paused.
     */
    synchronized void runNext() {
        if (mNext >= mTasks.size()) {
            return;
        }
        final DefaultTask task = mTasks.get(mNext);
        final Object previousResult = mPreviousResult;
        Runnable step = new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = task.start(Tasker.this, previousResult);
                } catch (RuntimeException e) {
                    Log.e("Tasker", "Task failed, chain stopped", e);
                    return;
                }
                synchronized (Tasker.this) {
                    mPreviousResult = result;
                }
                task.finished();
            }
        };
        if (mOnMainThread.get(mNext++)) {
            mMainHandler.post(step);
        } else {
            BACKGROUND.execute(step);
        }
    }
}
