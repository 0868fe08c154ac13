package com.telmerex.mobile.sdk.operation;

import com.telmerex.mobile.sdk.control.ResultCode;
import com.telmerex.mobile.sdk.util.ByteUtils;

/**
 * Exception carrying an {@link ResultCode} and a detail message.
 */
public class LcException extends Exception {
    private ResultCode errorCode;
    private String message;

    /**
     * Creates an exception associated with the specified {@code errorCode}
     * and a given {@code message}.
     *
     * @param errorCode the error code corresponding to the exception.
     * @param message a detail textual description of the exception.
     */
    public LcException(ResultCode errorCode, String message) {
        // The message is stored twice: in Throwable for getMessage, and in the field that
        // getDetail returns.
        super(message);
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Creates an exception associated with the specified {@code errorCode}
     * and a given {@code message}. The byte array is encoded to the message string; if that
     * fails, the error code becomes {@link ResultCode#GENERAL_ERROR}.
     *
     * @param errorCode the error code corresponding to the exception.
     * @param messageBytes the byte array to be set as message.
     */
    public LcException(ResultCode errorCode, byte[] messageBytes) {
        // getMessage returns "" for this constructor; the encoded text is only available through
        // getDetail.
        super("");

        String message;

        try {
            message = ByteUtils.toHex(messageBytes);
        }
        catch (Exception e) {
            // On encoding failure the detail becomes the encoder's error text, and the caller's
            // code is replaced.
            message = e.getLocalizedMessage();
            errorCode = ResultCode.GENERAL_ERROR;
        }

        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Returns the error code associated with the exception.
     *
     * @return the error code.
     */
    public ResultCode getErrorCode() {
        return errorCode;
    }

    /**
     * Returns a textual description for the error code set.
     *
     * @return the textual description of the error code set.
     */
    public String getDescription() {
        // Derived from the code alone, so two exceptions with the same code share a description
        // whatever their messages.
        return describeError(errorCode);
    }

    /**
     * Returns a short textual description of the state represented by {@code error}
     *
     * @param error the error to be described.
     * @return the textual description of the error.
     */
    public static String describeError(ResultCode error) {
        // A null error throws NullPointerException from the switch.
        switch (error) {
            case SUCCESS:
                return "Success";
            case GENERAL_ERROR:
                return "General Error";
            case UNKNOWN_OPERATION:
                return "Unknown Operation";
            case WRONG_API_VERSION:
                return "Wrong API version";
            case INVALID_PARAMETER:
                return "Invalid Parameter";
            case FILE_NOT_FOUND:
                return "File not found";
            case FILE_LOCKED_FOR_WRITING:
                return "File locked for writing";
            case FILE_SAVE_ERROR:
                return "Error while saving file data";
            case FILE_WRONG_PRECONDITION:
                return "Wrong Precondition";
            case INVALID_MAIN_OR_SUBFILE_USAGE:
                return "Invalid main- or subfile usage";

        }
        // Any code without a case above falls back to the same text as GENERAL_ERROR.
        return "General Error";
    }

    /**
     * Returns an additional textual description for the error code set.
     *
     * @return the detail description of an error code.
     */
    public String getDetail() {
        return message;
    }
}
