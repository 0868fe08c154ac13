package com.telmerex.mobile.sdk.bridge.operation;

/**
 * Callers of the bridge: the LC (OperationHandler) and the SDK (OperationHandler2).
 */
public enum CallerType {
    LC,
    SDK
}
