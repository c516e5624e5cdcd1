/*
 * Stand-in for the WhisperLink callback base class; WPServer sets its registration.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;

public abstract class DefaultCallback implements WPCallback {

    private volatile Description mRegisteredCallback;

    @Override
    public Description getRegisteredCallback() {
        return mRegisteredCallback;
    }

    void setRegisteredCallback(Description registeredCallback) {
        mRegisteredCallback = registeredCallback;
    }
}
