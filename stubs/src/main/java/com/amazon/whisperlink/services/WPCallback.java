/*
 * Stand-in for a WhisperLink callback: a processor that, once its server runs, is registered
 * under a description that remote services call back.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;

public interface WPCallback extends WPProcessor {
    Description getRegisteredCallback();
}
