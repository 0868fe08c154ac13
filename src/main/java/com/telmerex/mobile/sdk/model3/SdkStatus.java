package com.telmerex.mobile.sdk.model3;

import com.telmerex.mobile.sdk.model.ErrorReason;

/**
 * An object representing the current status of the initialized SDK.
 */
public final class SdkStatus {
    /**
     * A generic status code definition.
     */
    public enum StatusCode {
        OK(0),
        GENERAL_ERROR(1),
        CORE_ERROR(20),
        BACKEND_ERROR(30),
        BACKEND_REMOTE_ERROR(31),
        BACKEND_HTTP_ERROR(32),
        PLUGIN_ERROR(60);

        private int code;

        /**
         * The numeric code is stored on each constant and differs from its ordinal.
         */
        private StatusCode(int code) {
            this.code = code;
        }

    }
    private StatusCode status;
    private ErrorReason detail;


    /**
     * Default status is OK with an empty ErrorReason, so getDetail is never null here.
     */
    public SdkStatus() {
        this.status = StatusCode.OK;
        this.detail = new ErrorReason();
    }

    /**
     * Takes both values as given; a null detail prints as "null".
     */
    public SdkStatus(StatusCode code, ErrorReason detail) {
        this.status = code;
        this.detail = detail;
    }

    /**
     * Returns the status code
     */
    public StatusCode getStatus() {
        return status;
    }

    public ErrorReason getDetail() {
        return detail;
    }

    public boolean isOk() {
        // Depends only on the status code, not on the detail.
        return this.status == StatusCode.OK;
    }

    @Override
    public String toString() {
        return "Sdk Status (code: " + status + ", reason: " + detail + ")";
    }
}
