package com.telmerex.mobile.sdk.ble;

/**
 * Thrown when no service with the given UUID is added.
 */
public class ServiceNotFoundException extends BleException2 {
    public ServiceNotFoundException(String message) {
        super(message);
    }
}
