/*
 * Replaces Robolectric's service-intent check on the app's context so that it only runs when the
 * app targets Lollipop or later. Apps with an older target can then bind through implicit service
 * intents.
 */
package com.amazon.whisperplay.cds.settings;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric refuses every implicit service intent; Android refuses them only to apps that
 * target Lollipop or later. This host shadow restores Android's rule for the app's target.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowTargetSdkContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        // Reads targetSdkVersion from the application info on every call, so the rule follows
        // whatever target the build under test declares.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
