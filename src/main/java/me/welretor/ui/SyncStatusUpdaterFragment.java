package me.welretor.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import me.welretor.cache.service.CResultReceiver;

/**
 * Headless fragment that owns a result receiver for a server sync and hands its status to a
 * callback: 1 running, 2 failed, 3 finished. It is retained, so a sync started before a
 * configuration change still reports to the callback set afterwards.
 */
public class SyncStatusUpdaterFragment extends Fragment implements CResultReceiver.Receiver {

    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_FINISHED = 3;

    public interface OnFinishedCallback {
        void onRunning();

        void onSuccess(Bundle resultData);

        void onError(Bundle resultData);
    }

    private final CResultReceiver mReceiver;
    private OnFinishedCallback mCallback;

    public SyncStatusUpdaterFragment() {
        mReceiver = new CResultReceiver(new Handler(Looper.getMainLooper()));
        mReceiver.setReceiver(this);
    }

    /**
     * Finds the fragment under the tag or adds a new one.
     */
    public static SyncStatusUpdaterFragment getInstance(String tag, FragmentManager fragmentManager) {
        SyncStatusUpdaterFragment fragment = (SyncStatusUpdaterFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new SyncStatusUpdaterFragment();
            fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void setCallback(OnFinishedCallback callback) {
        mCallback = callback;
    }

    public CResultReceiver getReceiver() {
        return mReceiver;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (mCallback == null) {
            return;
        }
        switch (resultCode) {
            case STATUS_RUNNING:
                mCallback.onRunning();
                break;
            case STATUS_ERROR:
                mCallback.onError(resultData);
                break;
            case STATUS_FINISHED:
                mCallback.onSuccess(resultData);
                break;
            default:
                break;
        }
    }
}
