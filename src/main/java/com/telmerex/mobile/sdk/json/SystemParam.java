package com.telmerex.mobile.sdk.json;

/**
 * The system parameter names of the backend API, read with valueOf.
 */
public enum SystemParam {
    displayName, icon, description, vcp, rfInterfaceBleEnabled, rfInterfaceHceEnabled
}
