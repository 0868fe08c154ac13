package com.telmerex.mobile.sdk.control;

/**
 * Callers accepted by OperationDispatcher.
 */
public enum CallerType {
    LC
}
