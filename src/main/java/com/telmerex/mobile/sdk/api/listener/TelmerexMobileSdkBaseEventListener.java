package com.telmerex.mobile.sdk.api.listener;

/**
 * Common type of all SDK event listeners.
 */
public interface TelmerexMobileSdkBaseEventListener {
}
