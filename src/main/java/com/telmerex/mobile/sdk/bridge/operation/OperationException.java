package com.telmerex.mobile.sdk.bridge.operation;

/**
 * A failed LC operation: the code, description and info of its status reply.
 */
public class OperationException extends Exception {

    private final int code;
    private final String description;
    private final String info;

    public OperationException(int code, String description, String info) {
        super(description);
        this.code = code;
        this.description = description;
        this.info = info;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getInfo() {
        return info;
    }
}
