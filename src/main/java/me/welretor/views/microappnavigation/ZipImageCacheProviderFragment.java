package me.welretor.views.microappnavigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Headless fragment, retained across configuration changes, that keeps one object (the decoded
 * menu icon cache) for its activity.
 */
public class ZipImageCacheProviderFragment extends Fragment {

    private static final String TAG = ZipImageCacheProviderFragment.class.getSimpleName();

    private Object mObject;

    public static ZipImageCacheProviderFragment findOrCreateCacheProviderFragment(FragmentManager fragmentManager) {
        ZipImageCacheProviderFragment fragment = (ZipImageCacheProviderFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ZipImageCacheProviderFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object object) {
        mObject = object;
    }
}
