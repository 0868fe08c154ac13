/*
 * Error reason with a type, a numeric code and an optional description, set once in the
 * constructor and never changed, since the class has no setters.
 */
package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkErrorReason;

/**
 * Contains the error reason.
 */
public class SdkErrorReasonImpl implements TelmerexMobileSdkErrorReason
{
    private Type reasonType;

    private int errorCode;

    private String errorDescription;

    public SdkErrorReasonImpl( final Type reasonType, final int errorCode, final String errorDescription)
    {
        this.reasonType = reasonType;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    @Override
    public Type getReasonType()
    {
        return this.reasonType;
    }

    @Override
    public int getErrorCode()
    {
        return this.errorCode;
    }

    @Override
    public SdkError getSdkErrorCode()
    {
        // The code is read as an SdkError only for SDK_ERROR reasons; any other type gives
        // GENERAL_ERROR whatever the code is.
        if(this.reasonType == Type.SDK_ERROR) {
            return SdkError.fromInt(this.errorCode);
        } else {
            return SdkError.GENERAL_ERROR;
        }
    }

    @Override
    public String getErrorDescription()
    {
        return this.errorDescription;
    }

    @Override
    public String toString()
    {
        String errorDescription = "None";
        if(null != this.errorDescription) {
            errorDescription = this.errorDescription;
        }

        String errorCode;

        // SDK errors print the SdkError's text and other types print the raw number, e.g. a
        // non-SDK code 42 shows "Error: 42", while a null description prints "None".
        if(this.reasonType == Type.SDK_ERROR) {
            errorCode = getSdkErrorCode().toString();
        } else {
            errorCode = Integer.toString(this.errorCode);
        }

        return "Type: " + this.reasonType + " Error: " + errorCode + " Description: " + errorDescription;
    }
}
