package com.amazon.whisperplay.cds.settings.mgr;

import android.app.Activity;

/**
 * Hooks for the lifecycle events that an Activity goes through.
 */
public interface ICdsLifecycleManager {

    /**
     * The only hook that receives the Activity; all the other hooks take no arguments.
     */
    void initialize(Activity act);

    void onActivityCreate();

    void onActivityRestart();

    void onActivityStart();

    void onActivityResume();

    void onActivityPause();

    void onActivityStop();

    void onActivityDestroy();
}
