/*
 * Stand-in for a WhisperLink route; on the simulated network only the transport that keys it in
 * Device.getRoutes() matters.
 */
package com.amazon.whisperlink.service;

public class Route {
}
