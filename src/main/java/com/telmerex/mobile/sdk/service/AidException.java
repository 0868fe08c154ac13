package com.telmerex.mobile.sdk.service;

/**
 * The AID of an HceService could not be built.
 */
public class AidException extends Exception {

    public AidException(Throwable cause) {
        super(cause);
    }
}
