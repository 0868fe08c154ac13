package com.telmerex.mobile.sdk.network;

/**
 * Backend API result wrapper containing either a successful value or an error.
 */
public class ApiResult {
    private Object value;
    private Exception error;
    private String message;

    /**
     * Constructor for successful results.
     *
     * @param value The value returned from the API call
     */
    public ApiResult(Object value) {
        this.value = value;
        // Only the success constructor sets this default; the error constructor leaves the message
        // null until setMessage is called.
        this.message = "Not supplied";
    }

    /**
     * Constructor for error cases.
     *
     * @param error An exception containing the error message
     */
    public ApiResult(Exception error) {
        this.error = error;
    }

    /**
     * Set a custom message with more details about the result (like a correlation-id).
     *
     * @param message The message text
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Get the previously set result message.
     *
     * @return The message text (or the default "Not supplied" for successful results)
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Does this ApiResult contain a value?
     *
     * @return True, if {@link #getValue()} returns a non-null value
     */
    public boolean hasValue() {
        // A success built with a null value also reports false, so check getError() to tell a
        // success from a failure.
        return value != null;
    }

    /**
     * Return the contained value of this ApiResult.
     *
     * @return The result (null in error cases)
     */
    public Object getValue() {
        return value;
    }

    /**
     * Return the contained error of this ApiResult.
     *
     * @return The exception (maybe null if there was no error)
     */
    public Exception getError() {
        return error;
    }
}
