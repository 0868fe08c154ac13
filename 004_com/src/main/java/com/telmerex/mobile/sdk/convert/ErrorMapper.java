package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.SdkError;
import com.telmerex.mobile.sdk.api.types.SdkErrorReason;
import com.telmerex.mobile.sdk.api.types.SdkStatus;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.json.ResultCode;
import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Utility class to convert [SdkStatus2] and [Throwable] to [SdkStatus]
 *
 */

public abstract class ErrorMapper {
    /**
     * Convert [SdkStatus2] to [SdkStatus]
     *
     * Converts status codes from other SDK modules (e.g., plugins)
     * to user facing status codes.
     *
     * @param error the [SdkError]
     * @param status the [SdkStatus2]
     * @return the [SdkStatus]
     */
    public static SdkStatus toStatus(final SdkError error, final SdkStatus2 status) {
        SdkErrorReason.Type type;
        int reason;

        switch (status.getCode()) {
            case OK:
                type = SdkErrorReason.Type.OK;
                reason = SdkErrorReason.SdkError.OK.getValue();
                break;
            case BACKEND_REMOTE_ERROR:
                type = SdkErrorReason.Type.BACKEND_ERROR;
                reason = status.getReason().getCode();
                break;
            case BACKEND_HTTP_ERROR:
                type = SdkErrorReason.Type.HTTP_ERROR;
                reason = status.getReason().getCode();
                break;
            case PLUGIN_ERROR:
                type = SdkErrorReason.Type.SDK_ERROR;
                switch (com.telmerex.mobile.sdk.config.ResultCode.fromCode(status.getReason().getCode())) {
                    case INTERFACE_OVERLOAD:
                        reason = SdkErrorReason.SdkError.RF_INTERFACE_OVERLOAD.getValue();
                        break;
                    case CONNECTION_FAILED_TIMEOUT:
                        reason = SdkErrorReason.SdkError.CONNECTION_FAILED_TIMEOUT.getValue();
                        break;
                    case CONNECTION_FAILED_ABORTED_BY_APP:
                        reason = SdkErrorReason.SdkError.CONNECTION_FAILED_ABORTED_BY_APP.getValue();
                        break;
                    case FILE_NOT_FOUND:
                        reason = SdkErrorReason.SdkError.NEON_FILE_NOT_FOUND.getValue();
                        break;
                    case LC_MESSAGE_QUEUE_FULL:
                        reason = SdkErrorReason.SdkError.LC_MESSAGE_QUEUE_FULL.getValue();
                        break;
                    case LC_SERVICE0_QUEUE_FULL:
                        reason = SdkErrorReason.SdkError.PASSWORD_QUEUE_FULL.getValue();
                        break;
                    default:
                        reason = SdkErrorReason.SdkError.GENERAL_ERROR.getValue();
                        break;
                }
                break;
            case BACKEND_ERROR:
                type = SdkErrorReason.Type.SDK_ERROR;
                switch (ResultCode.fromCode(status.getReason().getCode())) {
                    case OK:
                    case GENERAL_ERROR:
                    case UNKNOWN_OPERATION:
                        reason = SdkErrorReason.SdkError.GENERAL_ERROR.getValue();
                        break;
                    case INVALID_BACKEND_PARAMETERS:
                        reason = SdkErrorReason.SdkError.BACKEND_CONFIGURATION_ERROR.getValue();
                        break;
                    case INVALID_RESPONSE:
                    case HTTP_NETWORK_PROBLEM:
                    case HTTP_SSL_PROBLEM:
                    case HTTP_TIMEOUT:
                    case HTTP_SSL_PINNING:
                        reason = SdkErrorReason.SdkError.BACKEND_COMMUNICATION_ERROR.getValue();
                        break;
                    default:
                        reason = SdkErrorReason.SdkError.GENERAL_ERROR.getValue();
                        break;
                }
                break;

            case CORE_ERROR:
                type = SdkErrorReason.Type.SDK_ERROR;
                switch (ErrorCode.fromCode(status.getReason().getCode())) {
                    case OK:
                    case GENERAL_ERROR:
                    case FILE_INVALID:
                    case FILE_CONVERSION_ERROR:
                    case INVALID_STORAGE_DATA:
                        reason = SdkErrorReason.SdkError.GENERAL_ERROR.getValue();
                        break;
                    case WRONG_PARAMETER:
                        reason = SdkErrorReason.SdkError.WRONG_PARAMETER.getValue();
                        break;
                    case WRONG_FILE_STATE:
                        reason = SdkErrorReason.SdkError.NEON_FILE_IN_WRONG_STATE.getValue();
                        break;
                    case FILE_NOT_FOUND:
                        reason = SdkErrorReason.SdkError.NEON_FILE_NOT_FOUND.getValue();
                        break;
                    case READER_FOUND_REPORT_INVALID:
                        reason = SdkErrorReason.SdkError.READER_FOUND_REPORT_INVALID.getValue();
                        break;
                    case SDK_NOT_REGISTERED:
                        reason = SdkErrorReason.SdkError.SDK_NOT_REGISTERED.getValue();
                        break;
                    case INTERFACE_NOT_REGISTERED:
                        reason = SdkErrorReason.SdkError.RF_INTERFACE_NOT_REGISTERED.getValue();
                        break;
                    case INTERFACE_NOT_ACTIVE:
                        reason = SdkErrorReason.SdkError.RF_INTERFACE_NOT_ACTIVE.getValue();
                        break;
                    case INTERFACE_NOT_HW_ENABLED:
                        reason = SdkErrorReason.SdkError.RF_INTERFACE_NOT_HW_ENABLED.getValue();
                        break;
                    case NOT_STARTED:
                        reason = SdkErrorReason.SdkError.NOT_STARTED.getValue();
                        break;
                    case LC_MESSAGE_TO_BACKEND_QUEUE_FULL:
                        reason = SdkErrorReason.SdkError.LC_MESSAGE_QUEUE_FOR_BACKEND_FULL.getValue();
                        break;
                    case DEVICE_STORAGE_FULL:
                        reason = SdkErrorReason.SdkError.DEVICE_STORAGE_FULL.getValue();
                        break;
                    default:
                        reason = SdkErrorReason.SdkError.GENERAL_ERROR.getValue();
                        break;
                }
                break;

            default:
                type = SdkErrorReason.Type.SDK_ERROR;
                reason = SdkErrorReason.SdkError.GENERAL_ERROR.getValue();
                break;
        }

        final SdkErrorReasonImpl sdkErrorReason = new SdkErrorReasonImpl(
                type, reason, status.getReason().getDescription());

        return new StatusImpl(error, sdkErrorReason);
    }

    /**
     * Convert [Throwable] to [SdkStatus]
     *
     * @param error the [SdkError]
     * @param t the [Throwable]
     * @return the [SdkStatus]
     */
    public static SdkStatus toStatusFromThrowable(final SdkError error, final Throwable t) {
        SdkStatus2 status;

        if (t instanceof SdkException2) {
            final SdkException2 sdkException2 = (SdkException2) t;
            status = sdkException2.getStatus();
        } else {
            final String message;
            if (t.getMessage() != null && t.getMessage().length() > 0) {
                message = t.getMessage();
            } else {
                message = "GENERAL ERROR";
            }

            final ErrorReason reason =
                    new ErrorReason(1, message);
            status = new SdkStatus2(SdkStatus2.StatusCode.GENERAL_ERROR, reason);
        }

        return toStatus(error, status);
    }
}
