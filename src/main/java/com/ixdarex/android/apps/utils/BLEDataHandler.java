package com.ixdarex.android.apps.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the lock's LC message answer to the module's access request {00 01 01}
 * (format 00, command 01 access, 01 open). The answer is
 * {00, 01, result[, message as UTF-8]}: result 01 means access granted, any other value denied.
 * Without a message text a default one is given.
 */
public class BLEDataHandler {

    private static final byte FORMAT = 0x00;
    private static final byte COMMAND_ACCESS = 0x01;
    private static final byte RESULT_GRANTED = 0x01;

    private final byte[] mData;

    public BLEDataHandler(byte[] lcMessage) {
        mData = lcMessage;
    }

    private boolean isAnswer() {
        return mData != null && mData.length >= 3 && mData[0] == FORMAT && mData[1] == COMMAND_ACCESS;
    }

    public boolean isAccessGranted() {
        return isAnswer() && mData[2] == RESULT_GRANTED;
    }

    public String getMessageString() {
        if (!isAnswer()) {
            return "Invalid lock answer";
        }
        if (mData.length > 3) {
            return new String(Arrays.copyOfRange(mData, 3, mData.length), StandardCharsets.UTF_8);
        }
        return isAccessGranted() ? "Access granted" : "Access denied";
    }
}
