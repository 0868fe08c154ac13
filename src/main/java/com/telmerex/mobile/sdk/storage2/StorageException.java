/*
 * Carries a storage failure as an SdkStatus2: either the caller supplies the status, or
 * ErrorFactory builds a GENERAL_ERROR status from a message, a cause or both.
 */
package com.telmerex.mobile.sdk.storage2;

import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.serialization.SerializationException;

/**
 * A failure of the SDK state storage, carrying its status.
 */
public class StorageException extends SerializationException {
    public StorageException(SdkStatus2 status) {
        super(status);
    }

    public StorageException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }

    public StorageException(String message) {
        super(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, message));
    }

    /**
     * The cause is handed both to ErrorFactory and to the superclass constructor.
     */
    public StorageException(String message, Throwable cause) {
        super(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, message, cause), cause);
    }

    /**
     * The message is String.valueOf(cause), so a null cause yields the text "null".
     */
    public StorageException(Throwable cause) {
        super(ErrorFactory.createError(ErrorCode.GENERAL_ERROR, String.valueOf(cause), cause), cause);
    }
}
