package com.amazon.whisperlink.service;

/**
 * Stand-in for a WhisperLink service description, identified by its service id.
 */
public class Description {

    private final String sid;

    public Description(String sid) {
        this.sid = sid;
    }

    public String getSid() {
        return sid;
    }
}
