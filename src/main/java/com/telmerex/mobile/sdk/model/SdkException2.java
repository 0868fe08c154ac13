package com.telmerex.mobile.sdk.model;

/**
 * Exception carrying an SdkStatus2 object.
 *
 */
public abstract class SdkException2 extends Exception {

    /**
     * No constructor checks status, so getStatus can return null.
     */
    private SdkStatus2 status;

    public SdkException2(SdkStatus2 status) {
        this.status = status;
    }

    public SdkException2(SdkStatus2 status, Throwable cause) {
        super(cause);
        this.status = status;
    }

    /**
     * Returns the exception's SdkStatus2 object.
     */
    public SdkStatus2 getStatus() {
        return status;
    }

    /**
     * Same as getStatus; some callers use this name.
     */
    public SdkStatus2 getErrorCode() {
        return status;
    }

    /**
     * Same as getStatus; some callers use this name.
     */
    public SdkStatus2 getError() {
        return status;
    }

}
