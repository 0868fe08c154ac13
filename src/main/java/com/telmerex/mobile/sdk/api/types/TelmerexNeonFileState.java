package com.telmerex.mobile.sdk.api.types;

/**
 * Life cycle state of a NEON file.
 */
public enum TelmerexNeonFileState {
    AVAILABLE,
    DEPLOY_IN_PROGRESS,
    DEPLOYED,
    REMOVE_IN_PROGRESS,
    REMOVED,
    REQUEST_ADD,
    REQUEST_REMOVE,
    REJECTED
}
