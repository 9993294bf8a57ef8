/*
 * Stand-in for the MiLink SDK's app lifecycle tracker, which can't be had here: the app is in the
 * foreground while at least one of its activities is started.
 */
package com.mi.milink.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MiLinkAppLifecycle implements Application.ActivityLifecycleCallbacks {
    private static final MiLinkAppLifecycle INSTANCE = new MiLinkAppLifecycle();

    private final List<OnAppStatusChangedListener> mListeners = new CopyOnWriteArrayList<>();
    private int mStartedCount = 0;

    private MiLinkAppLifecycle() {
    }

    public static MiLinkAppLifecycle get() {
        return INSTANCE;
    }

    public void registerAppStatusChangedListener(OnAppStatusChangedListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (++mStartedCount == 1) {
            notifyStatus(false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mStartedCount > 0 && --mStartedCount == 0) {
            notifyStatus(true);
        }
    }

    private void notifyStatus(boolean background) {
        for (OnAppStatusChangedListener listener : mListeners) {
            listener.onAppStatusChanged(background);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
