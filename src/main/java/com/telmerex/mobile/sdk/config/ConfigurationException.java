/*
 * Carries an SdkStatus2 through the superclass, with or without an underlying cause, so callers
 * can report failures by their status.
 */
package com.telmerex.mobile.sdk.config;

import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Thrown when the backend configuration cannot be applied.
 */
public class ConfigurationException extends SdkException2 {
    public ConfigurationException(SdkStatus2 status) {
        super(status);
    }

    public ConfigurationException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }
}
