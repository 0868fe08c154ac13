/*
 * Holds a name and a value and writes them as a JSON object under "name" and "value"; org.json's
 * put removes a key whose value is null.
 */
package com.telmerex.mobile.sdk.json;

import org.json.JSONException;
import org.json.JSONObject;

public class NameValuePair {

    private String name;

    private String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();

        jSONObject.put("name", this.name);
        jSONObject.put("value", this.value);

        return jSONObject;
    }
}
