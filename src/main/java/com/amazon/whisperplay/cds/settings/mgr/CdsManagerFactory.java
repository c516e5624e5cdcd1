package com.amazon.whisperplay.cds.settings.mgr;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.amazon.whisperplay.cds.settings.mgr.impl.CdsFakeSettingsStateManager;
import com.amazon.whisperplay.cds.settings.mgr.impl.CdsSettingsStateManager;

/**
 * Creates a single object that serves as both the lifecycle manager and the UI state manager. Both
 * getters therefore return the same instance.
 */
public class CdsManagerFactory {

    /**
     * Boolean intent extra. True selects CdsFakeSettingsStateManager; if the extra is absent or
     * false, the real manager is used.
     */
    private static final String EXTRA_USE_FAKE_MANAGER_KEY = "EXTRA_CDS_MANAGER_FAKE";
    private static final String TAG = "CdsManagerFactory";
    private ICdsLifecycleManager lifecycleManager;
    private ICdsUIStateManager uiStateManager;

    public CdsManagerFactory(Activity act) {
        super();

        // The fields are assigned under the same lock the getters take. A thread reading through a
        // getter therefore sees the completed assignment.
        synchronized(this) {

            // Whether we should return a 'real' or 'fake' Cds manager
            boolean useFakeManager = false;


            // In case we can't do anything with our activity parameter, like
            // if it's null or it doesn't have intent extras to check
            // for the EXTRA_USE_FAKE_MANAGER_KEY, the flag stays
            // unset, which results in a real CdsSettingsStateManager
            // being instantiated
            if (act == null) {
                // We called the constructor with null parameter
                Log.d(TAG, "Constructor called with null activity parameter");
            } else if (act.getIntent() == null) {
                Log.d(TAG, "Constructor called with activity, no bundle detected");

            } else {

                // We detected an intent, which is the only way
                // for us to check for the EXTRA_USE_FAKE_MANAGER_KEY
                // This may result in a true or false value
                Log.d(TAG, "Constructor called, detected bundle");

                Bundle extras = act.getIntent().getExtras();
                // A missing key is logged along with the bundle. In that case useFakeManager stays
                // false and the real manager is built.
                if ( (extras != null) && (extras.containsKey(EXTRA_USE_FAKE_MANAGER_KEY)) ) {
                    useFakeManager = extras.getBoolean(EXTRA_USE_FAKE_MANAGER_KEY, false);
                } else {
                    Log.d(TAG, "Bundle null or missing key:" + extras);
                }
            }



            // Instantiate an actual FakeSettingsStateManager or
            // a standard CdsSettingsStateManager, depending
            // on the outcome of our checking the bundle extras
            // or null-checking stuff in both the intent and
            // parameter 'act'
            if (useFakeManager) {
                // We instantiate a FakeSettingsStateManager
                Log.d(TAG, "Building fake manager");
                CdsFakeSettingsStateManager fakeManager = new CdsFakeSettingsStateManager();

                // The same instance goes into both fields, so lifecycle calls and UI state share
                // one object's state.
                lifecycleManager = fakeManager;
                uiStateManager = fakeManager;

            } else {

                // We instantiate a standard CdsSettingsStateManager
                Log.d(TAG, "Building standard manager");

                CdsSettingsStateManager manager = new CdsSettingsStateManager();
                lifecycleManager = manager;
                uiStateManager = manager;

            }

        }

    }

    public synchronized ICdsLifecycleManager getLifecycleManager() {
        return lifecycleManager;
    }

    public synchronized ICdsUIStateManager getUIStateManager() {
        return uiStateManager;
    }
}
