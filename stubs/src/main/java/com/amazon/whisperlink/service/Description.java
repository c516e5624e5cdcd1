/*
 * Stand-in for a WhisperLink service description, identified by its service id.
 */
package com.amazon.whisperlink.service;

public class Description {

    private final String sid;

    public Description(String sid) {
        this.sid = sid;
    }

    public String getSid() {
        return sid;
    }
}
