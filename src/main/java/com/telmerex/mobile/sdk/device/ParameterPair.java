package com.telmerex.mobile.sdk.device;

/**
 * A name and value given with a request to add a file (SessionManager turns it into a
 * json.NameValuePair).
 */
public class ParameterPair {
    private final String name;
    private final String value;

    public ParameterPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
