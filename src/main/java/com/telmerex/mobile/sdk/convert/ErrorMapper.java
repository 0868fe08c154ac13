/*
 * Maps internal SDK statuses and arbitrary throwables onto the public status type.
 * toStatusFromThrowable first reduces a Throwable to an SdkStatus2 and then delegates to toStatus.
 * toStatus picks a public reason type from the status code, then either passes the raw reason code
 * through (remote and HTTP errors) or translates a module-specific code into a public SdkError
 * value. The result pairs the caller's error with a reason built from that type, that number and
 * the original description; the class keeps no state and both methods are static.
 */
package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkErrorReason;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.json.ResultCode;
import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.model.SdkException2;
import com.telmerex.mobile.sdk.model.SdkStatus2;

/**
 * Utility class to convert [SdkStatus2] and [Throwable] to [TelmerexMobileSdkStatus]
 *
 */

public abstract class ErrorMapper {
    /**
     * Convert [SdkStatus2] to [TelmerexMobileSdkStatus]
     *
     * Converts status codes from other SDK modules (e.g., plugins)
     * to user facing status codes.
     *
     * @param error the [TelmerexMobileSdkError]
     * @param status the [SdkStatus2]
     * @return the [TelmerexMobileSdkStatus]
     */
    public static TelmerexMobileSdkStatus toStatus(final TelmerexMobileSdkError error, final SdkStatus2 status) {
        // Every branch of the switch below, each default included, assigns both type and reason,
        // so both are definitely set before SdkErrorReasonImpl is built.
        TelmerexMobileSdkErrorReason.Type type;
        int reason;

        // Precondition: status and status.getReason() must be non-null, because the reason is
        // dereferenced unconditionally when the result is built after the switch.
        switch (status.getCode()) {
            case OK:
                type = TelmerexMobileSdkErrorReason.Type.OK;
                reason = TelmerexMobileSdkErrorReason.SdkError.OK.getValue();
                break;
            // Remote backend and HTTP failures keep the number from the reason unchanged; for
            // example a reason code of 404 under BACKEND_HTTP_ERROR is reported as type HTTP_ERROR
            // with reason 404.
            case BACKEND_REMOTE_ERROR:
                type = TelmerexMobileSdkErrorReason.Type.BACKEND_ERROR;
                reason = status.getReason().getCode();
                break;
            case BACKEND_HTTP_ERROR:
                type = TelmerexMobileSdkErrorReason.Type.HTTP_ERROR;
                reason = status.getReason().getCode();
                break;
            // Plugin codes are decoded with the config ResultCode enum, not the json ResultCode
            // used for BACKEND_ERROR; six known codes get a specific SdkError and any other code
            // falls back to GENERAL_ERROR.
            case PLUGIN_ERROR:
                type = TelmerexMobileSdkErrorReason.Type.SDK_ERROR;
                switch (com.telmerex.mobile.sdk.config.ResultCode.fromCode(status.getReason().getCode())) {
                    case INTERFACE_OVERLOAD:
                        reason = TelmerexMobileSdkErrorReason.SdkError.RF_INTERFACE_OVERLOAD.getValue();
                        break;
                    case CONNECTION_FAILED_TIMEOUT:
                        reason = TelmerexMobileSdkErrorReason.SdkError.CONNECTION_FAILED_TIMEOUT.getValue();
                        break;
                    case CONNECTION_FAILED_ABORTED_BY_APP:
                        reason = TelmerexMobileSdkErrorReason.SdkError.CONNECTION_FAILED_ABORTED_BY_APP.getValue();
                        break;
                    case FILE_NOT_FOUND:
                        reason = TelmerexMobileSdkErrorReason.SdkError.FILE_NOT_FOUND.getValue();
                        break;
                    case LC_MESSAGE_QUEUE_FULL:
                        reason = TelmerexMobileSdkErrorReason.SdkError.LC_MESSAGE_QUEUE_FULL.getValue();
                        break;
                    // The queue-full code of this service is reported to callers as
                    // PASSWORD_QUEUE_FULL, so the public name differs from the plugin code name.
                    case LC_SERVICE0_QUEUE_FULL:
                        reason = TelmerexMobileSdkErrorReason.SdkError.PASSWORD_QUEUE_FULL.getValue();
                        break;
                    default:
                        reason = TelmerexMobileSdkErrorReason.SdkError.GENERAL_ERROR.getValue();
                        break;
                }
                break;
            // Backend-side failures collapse into three public reasons: configuration error for
            // invalid parameters, communication error for invalid responses and network, SSL,
            // timeout or pinning problems, and general error for everything else.
            case BACKEND_ERROR:
                type = TelmerexMobileSdkErrorReason.Type.SDK_ERROR;
                switch (ResultCode.fromCode(status.getReason().getCode())) {
                    // An inner OK under this outer code still yields GENERAL_ERROR with type
                    // SDK_ERROR; only the outer OK status code produces the OK type.
                    case OK:
                    case GENERAL_ERROR:
                    case UNKNOWN_OPERATION:
                        reason = TelmerexMobileSdkErrorReason.SdkError.GENERAL_ERROR.getValue();
                        break;
                    case INVALID_BACKEND_PARAMETERS:
                        reason = TelmerexMobileSdkErrorReason.SdkError.BACKEND_CONFIGURATION_ERROR.getValue();
                        break;
                    case INVALID_RESPONSE:
                    case HTTP_NETWORK_PROBLEM:
                    case HTTP_SSL_PROBLEM:
                    case HTTP_TIMEOUT:
                    case HTTP_SSL_PINNING:
                        reason = TelmerexMobileSdkErrorReason.SdkError.BACKEND_COMMUNICATION_ERROR.getValue();
                        break;
                    default:
                        reason = TelmerexMobileSdkErrorReason.SdkError.GENERAL_ERROR.getValue();
                        break;
                }
                break;

            // Core codes mostly map onto same-named SdkError values, with a few renamed
            // (WRONG_FILE_STATE to FILE_IN_WRONG_STATE, INTERFACE_NOT_ACTIVE to
            // RF_INTERFACE_NOT_ACTIVE); invalid or unconvertible files, invalid storage data and
            // an inner OK become GENERAL_ERROR.
            case CORE_ERROR:
                type = TelmerexMobileSdkErrorReason.Type.SDK_ERROR;
                switch (ErrorCode.fromCode(status.getReason().getCode())) {
                    case OK:
                    case GENERAL_ERROR:
                    case FILE_INVALID:
                    case FILE_CONVERSION_ERROR:
                    case INVALID_STORAGE_DATA:
                        reason = TelmerexMobileSdkErrorReason.SdkError.GENERAL_ERROR.getValue();
                        break;
                    case WRONG_PARAMETER:
                        reason = TelmerexMobileSdkErrorReason.SdkError.WRONG_PARAMETER.getValue();
                        break;
                    case WRONG_FILE_STATE:
                        reason = TelmerexMobileSdkErrorReason.SdkError.FILE_IN_WRONG_STATE.getValue();
                        break;
                    case FILE_NOT_FOUND:
                        reason = TelmerexMobileSdkErrorReason.SdkError.FILE_NOT_FOUND.getValue();
                        break;
                    case READER_FOUND_REPORT_INVALID:
                        reason = TelmerexMobileSdkErrorReason.SdkError.READER_FOUND_REPORT_INVALID.getValue();
                        break;
                    case SDK_NOT_REGISTERED:
                        reason = TelmerexMobileSdkErrorReason.SdkError.SDK_NOT_REGISTERED.getValue();
                        break;
                    case INTERFACE_NOT_REGISTERED:
                        reason = TelmerexMobileSdkErrorReason.SdkError.INTERFACE_NOT_REGISTERED.getValue();
                        break;
                    case INTERFACE_NOT_ACTIVE:
                        reason = TelmerexMobileSdkErrorReason.SdkError.RF_INTERFACE_NOT_ACTIVE.getValue();
                        break;
                    case INTERFACE_NOT_HW_ENABLED:
                        reason = TelmerexMobileSdkErrorReason.SdkError.RF_INTERFACE_NOT_HW_ENABLED.getValue();
                        break;
                    case NOT_STARTED:
                        reason = TelmerexMobileSdkErrorReason.SdkError.NOT_STARTED.getValue();
                        break;
                    case LC_MESSAGE_TO_BACKEND_QUEUE_FULL:
                        reason = TelmerexMobileSdkErrorReason.SdkError.LC_MESSAGE_QUEUE_FOR_BACKEND_FULL.getValue();
                        break;
                    case DEVICE_STORAGE_FULL:
                        reason = TelmerexMobileSdkErrorReason.SdkError.DEVICE_STORAGE_FULL.getValue();
                        break;
                    default:
                        reason = TelmerexMobileSdkErrorReason.SdkError.GENERAL_ERROR.getValue();
                        break;
                }
                break;

            // Any other status code lands here, including the GENERAL_ERROR status built by
            // toStatusFromThrowable; its reason number is dropped and only its description
            // survives. For example, a RuntimeException with message "disk" ends as SDK_ERROR,
            // GENERAL_ERROR, "disk".
            default:
                type = TelmerexMobileSdkErrorReason.Type.SDK_ERROR;
                reason = TelmerexMobileSdkErrorReason.SdkError.GENERAL_ERROR.getValue();
                break;
        }

        // The description is always taken from the incoming reason, so the message text is kept
        // even when the code has been replaced by a public one.
        final SdkErrorReasonImpl sdkErrorReason = new SdkErrorReasonImpl(
                type, reason, status.getReason().getDescription());

        // The error argument passes through unchanged; StatusImpl.isSuccess looks only at it, not
        // at the type computed here.
        return new StatusImpl(error, sdkErrorReason);
    }

    /**
     * Convert [Throwable] to [TelmerexMobileSdkStatus]
     *
     * @param error the [TelmerexMobileSdkError]
     * @param t the [Throwable]
     * @return the [TelmerexMobileSdkStatus]
     */
    public static TelmerexMobileSdkStatus toStatusFromThrowable(final TelmerexMobileSdkError error, final Throwable t) {
        SdkStatus2 status;

        // An SdkException2 already carries a full status, so its original code and reason are
        // mapped as they are rather than flattened to a general error.
        if (t instanceof SdkException2) {
            final SdkException2 sdkException2 = (SdkException2) t;
            status = sdkException2.getStatus();
        } else {
            final String message;
            // t must not be null: a null fails the instanceof test and then throws on getMessage.
            // A null or empty message is replaced by "GENERAL ERROR" so the description is never
            // empty.
            if (t.getMessage() != null && t.getMessage().length() > 0) {
                message = t.getMessage();
            } else {
                message = "GENERAL ERROR";
            }

            // The reason number set here is never read, because the GENERAL_ERROR status code
            // reaches the default branch of toStatus, which replaces it.
            final ErrorReason reason =
                    new ErrorReason(1, message);
            status = new SdkStatus2(SdkStatus2.StatusCode.GENERAL_ERROR, reason);
        }

        return toStatus(error, status);
    }
}
