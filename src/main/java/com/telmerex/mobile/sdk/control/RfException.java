/*
 * Checked exception that carries a `ResultCode` along with a detail message; the single-argument
 * constructor stores an empty message rather than null.
 */
package com.telmerex.mobile.sdk.control;

import com.telmerex.mobile.sdk.config.ResultCode;

public class RfException extends Exception {

    private ResultCode errorCode;
    private String message;


    public RfException(ResultCode code, String message) {
        super(message);
        this.errorCode = code;
        this.message = message;
    }


    public RfException(ResultCode code) {
        super("");
        this.errorCode = code;
        this.message = "";
    }


    public ResultCode getErrorCode() {
        return this.errorCode;
    }


    public String getDetail() {
        return this.message;
    }

}
