package com.telmerex.mobile.sdk.ble;

/**
 * Thrown when a service with the same UUID is already added.
 */
public class ServiceAlreadyAddedException extends BleException2 {
    public ServiceAlreadyAddedException(String message) {
        super(message);
    }
}
