package com.telmerex.mobile.sdk.common.model;

/**
 * Result of a bridge request as the SDK sees it.
 */
public final class Result {

    private Result() {
    }

    /**
     * The outer sdkStatus code of a bridge reply, with the values of model.SdkStatus2.StatusCode.
     */
    public enum SdkStatusCode {
        OK(0),
        PLUGIN_ERROR(60);

        private final int code;

        SdkStatusCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
