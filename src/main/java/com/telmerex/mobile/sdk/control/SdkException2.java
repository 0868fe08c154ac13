/*
 * Checked exception carrying a ResultCode and a detail string, which JsonResponses copies into
 * error replies; describe gives the fixed text for each code.
 */
package com.telmerex.mobile.sdk.control;

import com.telmerex.mobile.sdk.util.ByteUtils;

public class SdkException2 extends Exception {

    private ResultCode code;
    private String detail;

    public SdkException2(ResultCode code, String detail) {

        super(detail);
        this.code = code;
        this.detail = detail;
    }

    public SdkException2(ResultCode code, byte[] detail) {

        // The message passed to Exception is empty here; the hex form of the bytes is available
        // only through getDetail.
        super("");

        String detailString;

        try {
            detailString = ByteUtils.toHex(detail);
        } catch (Exception e) {
            // If hex conversion fails, the given code is replaced by GENERAL_ERROR and the detail
            // becomes the conversion error's message.
            code = ResultCode.GENERAL_ERROR;
            detailString = e.getLocalizedMessage();
        }

        this.code = code;
        this.detail = detailString;
    }

    public static String describe(ResultCode code) {

        switch (code) {
            case SUCCESS:
                return "Success";

            case UNKNOWN_OPERATION:
                return "Unknown Operation";

            case INVALID_PARAMETER:
                return "Invalid Parameter";

            case WRONG_API_VERSION:
                return "Wrong API version";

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

            // GENERAL_ERROR and every other code not listed above get this text.
            default:
                return "General Error";
        }
    }

    public ResultCode getCode() {
        return this.code;
    }

    public String getCodeDescription() {
        return describe(this.code);
    }

    public String getDetail() {
        return this.detail;
    }
}
