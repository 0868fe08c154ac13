package com.ixdarex.android.apps.salto_api.Object;

import com.google.gson.Gson;

/**
 * Base of the request and response objects; prints them as their JSON. Holds no fields, so it adds
 * nothing to the wire JSON.
 */
public class BaseObject {

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
