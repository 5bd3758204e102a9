/*
 * Counts bound callers so that onAppResume runs when the count rises from zero and onAppPause runs
 * when it falls back to zero. Each bind needs a matching unbind.
 */
package com.evnevo.citylineapps;

import android.app.Application;

public abstract class AbstractAppPauseApplication extends Application {

    private int mBoundCount = 0;

    protected void bind() {
        if (mBoundCount == 0) {
            onAppResume();
        }
        mBoundCount++;
    }

    protected void unbind() {
        mBoundCount--;
        if (mBoundCount == 0) {
            onAppPause();
        }
    }    

    protected abstract void onAppPause();

    protected abstract void onAppResume();
}
