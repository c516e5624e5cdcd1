package com.amazon.whisperlink.service;

/**
 * Stand-in for a WhisperLink route; on the simulated network only the transport that keys it in
 * Device.getRoutes() matters.
 */
public class Route {
}
