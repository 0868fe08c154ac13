package com.telmerex.mobile.sdk.ble;

import com.telmerex.mobile.sdk.ble.BleTypes.AttError;

/**
 * Thrown when the GATT server cannot do what is asked. For a refused client request it carries the
 * ATT error the server sends back.
 */
public class BleException extends BleException2 {

    private AttError attError = AttError.AttErrorUnlikelyError;

    public BleException(String message) {
        super(message);
    }

    public BleException(Throwable cause) {
        super(String.valueOf(cause), cause);
    }

    public BleException(AttError attError) {
        super("ATT error " + attError.getValue());
        this.attError = attError;
    }

    public AttError getAttError() {
        return attError;
    }
}
