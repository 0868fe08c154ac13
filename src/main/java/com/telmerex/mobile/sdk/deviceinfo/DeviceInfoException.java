package com.telmerex.mobile.sdk.deviceinfo;

import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Thrown when the device info cannot be collected, loaded or stored.
 */
public class DeviceInfoException extends SdkException2 {
    public DeviceInfoException(SdkStatus2 status) {
        super(status);
    }

    public DeviceInfoException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }
}
