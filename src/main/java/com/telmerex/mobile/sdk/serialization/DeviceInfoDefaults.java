package com.telmerex.mobile.sdk.serialization;

import com.telmerex.mobile.sdk.model2.OsType;
import com.telmerex.mobile.sdk.model2.PushType2;

/**
 * Device info values written when the device info table is set up. Blanked values.
 */
abstract class DeviceInfoDefaults {
    static final PushType2 PUSH_TYPE = PushType2.UNKNOWN;
    static final OsType OS_TYPE = OsType.UNKNOWN;
}
