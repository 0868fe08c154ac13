package com.telmerex.mobile.sdk.api.types;

/**
 * Interface representing an error reason returned in a TelmerexMobileSdkStatus
 */
public interface TelmerexMobileSdkErrorReason {

    /**
     * This tells how to read getErrorCode(). Only SDK_ERROR codes fit the SdkError table;
     * HTTP_ERROR and BACKEND_ERROR codes use other numbering.
     */
    enum Type {
        OK(0),
        SDK_ERROR(1),
        HTTP_ERROR(2),
        BACKEND_ERROR(3);

        private int mValue;

        Type(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * The codes are sparse and grouped by area in steps of ten. A new constant also needs a
     * matching case in fromInt below, or it cannot be decoded.
     */
    enum SdkError {
        OK(0),
        GENERAL_ERROR(1),
        WRONG_PARAMETER(2),
        NOT_STARTED(5),
        FILE_NOT_FOUND(10),
        FILE_IN_WRONG_STATE(11),
        INTERFACE_NOT_REGISTERED(20),
        BACKEND_CONFIGURATION_ERROR(30),
        BACKEND_COMMUNICATION_ERROR(31),
        SDK_NOT_REGISTERED(40),
        LC_MESSAGE_QUEUE_FULL(50),
        LC_MESSAGE_QUEUE_FOR_BACKEND_FULL(51),
        PASSWORD_QUEUE_FULL(60);

        private int mValue;

        SdkError(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Any code without a case here, including a new constant's value, decodes as
         * GENERAL_ERROR. So getValue() after fromInt() gives back the input only for the listed
         * codes.
         */
        public static SdkError fromInt(int code) {
            switch (code) {
                case 0: return OK;
                case 1: return GENERAL_ERROR;
                case 2: return WRONG_PARAMETER;
                case 5: return NOT_STARTED;
                case 10: return FILE_NOT_FOUND;
                case 11: return FILE_IN_WRONG_STATE;
                case 20: return INTERFACE_NOT_REGISTERED;
                case 30: return BACKEND_CONFIGURATION_ERROR;
                case 31: return BACKEND_COMMUNICATION_ERROR;
                case 40: return SDK_NOT_REGISTERED;
                case 50: return LC_MESSAGE_QUEUE_FULL;
                case 51: return LC_MESSAGE_QUEUE_FOR_BACKEND_FULL;
                case 60: return PASSWORD_QUEUE_FULL;
                default: return GENERAL_ERROR;
            }
        }
    }

    /**
     * Get the reason type of an error. For detail information about the error use getErrorCode()
     * and getErrorDescription().
     * @return The reason type of the error.
     */
    Type getReasonType();

    /**
     * Get the error code of the reason. The type of error code depends on the reason type. For more
     * information use getReasonType() above.
     * @return The error code of the reason.
     */
    int getErrorCode();

    /**
     * Fetch an SdkError object for an error code returned by getErrorCode().
     * @return The SdkError object for an error code returned by getErrorCode.
     */
    SdkError getSdkErrorCode();

    /**
     * Get the error description of the reason object
     * @return The error description of the reason object
     */
    String getErrorDescription();

}
