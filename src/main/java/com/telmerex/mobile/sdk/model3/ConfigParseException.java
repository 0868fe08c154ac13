package com.telmerex.mobile.sdk.model3;

/**
 * Thrown when a file id or file configuration cannot be parsed or encoded.
 */
public class ConfigParseException extends Exception {
    public ConfigParseException(String message) {
        super(message);
    }

    public ConfigParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigParseException(Throwable cause) {
        super(cause);
    }
}
