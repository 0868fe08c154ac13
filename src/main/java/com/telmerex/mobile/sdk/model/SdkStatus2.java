package com.telmerex.mobile.sdk.model;

/**
 * Pairs a StatusCode with an ErrorReason. The no-argument form means success: OK with reason code
 * 0, "OK".
 */
public final class SdkStatus2 {

    private StatusCode code;
    private ErrorReason reason;

    /**
     * SdkStatus constructor.
     */
    public SdkStatus2() {
        this.code = StatusCode.OK;
        this.reason = new ErrorReason();
    }

    /**
     * SdkStatus constructor.
     *
     * @param code The status code.
     * @param reason The error reason.
     */
    public SdkStatus2(StatusCode code, ErrorReason reason) {
        // Neither argument is checked; a null code makes isOk false, and toString prints "null".
        this.code = code;
        this.reason = reason;
    }

    /**
     * Returns the SdkStatus object's status code.
     *
     * @return  The status code.
     */
    public StatusCode getCode() {
        return this.code;
    }

    /**
     * Returns the SdkStatus object's error reason.
     *
     * @return  The error reason.
     */
    public ErrorReason getReason() {
        return this.reason;
    }

    /**
     * Returns true, if the SdkStatus object has statuscode 'OK'.
     *
     * @return  true or false
     */
    public boolean isOk() {
        // Only the code decides this. An OK status with a nonzero reason still counts as ok.
        return this.code == StatusCode.OK;
    }

    /**
     * Returns the stringified SdkStatus object.
     *
     * @return  The stringified SdkStatus object.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Sdk Status (code: ").append(this.code);
        b.append(", reason: ").append(this.reason);
        b.append(")");
        return b.toString();
    }

    /**
     * This enum is used to represent the different status codes of the application.
     *
     */
    public static enum StatusCode {
        /**
         * There was no error.
         */
        OK(0),
        /**
         * A general error occurred.
         */
        GENERAL_ERROR(1),
        /**
         * An error occurred in the core.
         */
        CORE_ERROR(20),
        /**
         * An error occurred while interacting with the backend.
         */
        BACKEND_ERROR(30),
        /**
         * A remote error reported by the backend.
         */
        BACKEND_REMOTE_ERROR(31),
        /**
         * An HTTP error occurred while interacting with the backend.
         */
        BACKEND_HTTP_ERROR(32),
        /**
         * An error occurred in a plugin.
         */
        PLUGIN_ERROR(60),
        ;

        /**
         * Codes are grouped by source: 1 is general, 20 is core, 30 to 32 are backend, and 60 is
         * plugin.
         */
        private int value;
        private StatusCode(int value) {
            this.value = value;
        }
    }
}
