package com.telmerex.mobile.sdk.device;

/**
 * Which default a file is set as: for its project or for all projects.
 */
public enum DefaultMode {
    PROJECT_DEFAULT, GLOBAL_DEFAULT
}
