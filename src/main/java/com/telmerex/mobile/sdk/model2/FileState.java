package com.telmerex.mobile.sdk.model2;

/**
 * The state of a file. The names are stored and read back with valueOf.
 */
public enum FileState {
    unknown, available, request_add, deploy_in_progress, deployed, request_remove, remove_in_progress, removed, rejected
}
