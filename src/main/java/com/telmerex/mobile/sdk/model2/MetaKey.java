package com.telmerex.mobile.sdk.model2;

/**
 * The system parameter names of file metadata. The names are stored and read back with valueOf.
 */
public enum MetaKey {
    displayName, icon, description, vcp, rfInterfaceBleEnabled, rfInterfaceHceEnabled, unknown
}
