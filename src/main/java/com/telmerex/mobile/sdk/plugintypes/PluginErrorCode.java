package com.telmerex.mobile.sdk.plugintypes;

public enum PluginErrorCode {
    OK(0),
    GENERAL_ERROR(1),
    ACTIVATE_INTERFACE_ERROR(10),
    DEACTIVATE_INTERFACE_ERROR(11),
    FILE_NOT_FOUND(30),
    LC_MESSAGE_QUEUE_FULL(40),
    LC_SERVICE0_QUEUE_FULL(50);

    private int value;

    PluginErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Turns a raw code back into its constant. Any number not listed, such as 12 or -1, gives
     * GENERAL_ERROR instead of failing, so an unknown code reads the same as code 1.
     */
    public static PluginErrorCode fromInt(int code) {
        switch (code) {
            case 0: return OK;
            case 1: return GENERAL_ERROR;
            case 10: return ACTIVATE_INTERFACE_ERROR;
            case 11: return DEACTIVATE_INTERFACE_ERROR;
            case 30: return FILE_NOT_FOUND;
            case 40: return LC_MESSAGE_QUEUE_FULL;
            case 50: return LC_SERVICE0_QUEUE_FULL;
            default: return GENERAL_ERROR;
        }
    }
}
