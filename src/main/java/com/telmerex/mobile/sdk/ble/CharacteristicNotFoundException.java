package com.telmerex.mobile.sdk.ble;

/**
 * Thrown when a service has no characteristic with the given UUID.
 */
public class CharacteristicNotFoundException extends BleException2 {
    public CharacteristicNotFoundException(String message) {
        super(message);
    }
}
