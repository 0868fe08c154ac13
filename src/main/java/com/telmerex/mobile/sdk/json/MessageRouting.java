/*
 * Rewrites an incoming JSON message into a routing object. Source and destination names are mapped
 * to their enum values, and extra fields are copied depending on which one is set. "data" is
 * copied as a string.
 */
package com.telmerex.mobile.sdk.json;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageRouting {

    public static JSONObject toRoutingJson(JSONObject jSONObject) throws JSONException {
        JSONObject json = new JSONObject();

        // valueOf accepts only an exact constant name; any other string throws
        // IllegalArgumentException.
        MessageSource source = MessageSource.valueOf(jSONObject.getString("source"));
        json.put("source", source.getValue());
        switch(source) {
            // A MOB source also requires "mobileAppInstanceId", which is written out as
            // "sourceId".
            case MOB:
                json.put("sourceId", jSONObject.getString("mobileAppInstanceId"));
                break;
            case UNKNOWN:
                throw new JSONException("Invalid data");
            default:
                break;
        }

        MessageDestination destination = MessageDestination.valueOf(jSONObject.getString("destination"));
        json.put("destination", destination.getValue());
        switch(destination) {
            case LCPROJ:
                // The nested object is copied as is, without checking its contents.
                json.put("fileInfo", jSONObject.getJSONObject("fileInfo"));
                break;
            case UNKNOWN:
                throw new JSONException("Invalid data");
            default:
                break;
        }

        json.put("data", jSONObject.getString("data"));

        return json;
    }
}
