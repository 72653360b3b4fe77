/*
 * Small working replacement of Tasker (com.mastertechsoftware.tasker, not served): one step of a
 * Tasker chain. run() does the work and returns the result the next task reads with
 * getPreviousResult().
 */
package com.mastertechsoftware.tasker;

import android.util.Log;

public abstract class DefaultTask<T> {

    private Tasker mTasker;
    private Object mPreviousResult;
    private boolean mPaused;
    private boolean mShouldContinue = true;
    private boolean mRunDone;
    private boolean mMovedOn;

    public abstract T run();

    T start(Tasker tasker, Object previousResult) {
        mTasker = tasker;
        mPreviousResult = previousResult;
        return run();
    }

    public Object getPreviousResult() {
        return mPreviousResult;
    }

    /**
     * While paused, the chain waits after this task's run() until setPaused(false).
     */
    public synchronized void setPaused(boolean paused) {
        mPaused = paused;
        moveOnIfDone();
    }

    public synchronized void setShouldContinue(boolean shouldContinue) {
        mShouldContinue = shouldContinue;
    }

    /**
     * Logs a failure of this task's work; the chain goes on and the next task decides whether
     * to stop.
     */
    public void setError(Throwable error) {
        Log.e("Tasker", "Task error", error);
    }

    synchronized void finished() {
        mRunDone = true;
        moveOnIfDone();
    }

    private void moveOnIfDone() {
        if (mRunDone && !mPaused && !mMovedOn) {
            mMovedOn = true;
            if (mShouldContinue) {
                mTasker.runNext();
            }
        }
    }
}
