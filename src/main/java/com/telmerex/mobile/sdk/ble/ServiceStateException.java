package com.telmerex.mobile.sdk.ble;

/**
 * Thrown when a service is in the wrong state for the operation.
 */
public class ServiceStateException extends BleException2 {
    public ServiceStateException(String message) {
        super(message);
    }
}
