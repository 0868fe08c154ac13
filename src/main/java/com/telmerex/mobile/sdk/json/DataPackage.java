/*
 * Builds a package from one JSON object. The file record is read from the same top-level object
 * and two flags are read next to it. When a "meta" key is present, each element of its array is
 * parsed into a parameter entry and appended in array order. The meta list is created once and
 * only ever grows, and getMeta returns that live list.
 */
package com.telmerex.mobile.sdk.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataPackage {
    private final List<ParamEntry> meta = new ArrayList<ParamEntry>();
    private FileRecord file = new FileRecord();

    private boolean hasMeta = false;
    private boolean metaUpdate;

    public static DataPackage fromJson(JSONObject jSONObject) throws JSONException {
        DataPackage dataPackage = new DataPackage();

        // FileRecord reads its keys from this same object, not from a nested one.
        dataPackage.setFile(FileRecord.fromJson(jSONObject));
        dataPackage.setHasMeta(jSONObject.has("meta"));
        // getBoolean throws JSONException when "metaUpdate" is absent, so this key is required
        // even when "meta" is missing.
        dataPackage.setMetaUpdate(jSONObject.getBoolean("metaUpdate"));

        // The flag was just set from has("meta"), so getJSONArray runs only when the key exists. A
        // value that is not an array still throws.
        if (dataPackage.isMeta()) {
            JSONArray jSONArray = jSONObject.getJSONArray("meta");
            for (int curentryNum = 0; curentryNum < jSONArray.length(); curentryNum++) {
                dataPackage.addMeta(ParamEntry.fromJson(jSONArray.getJSONObject(curentryNum)));
            }
        }

        return dataPackage;
    }

    public FileRecord getFile() {
        return file;
    }

    public void setFile(FileRecord file) {
        this.file = file;
    }

    public void addMeta(ParamEntry entry) {
        meta.add(entry);
    }

    public List<ParamEntry> getMeta() {
        return meta;
    }

    public boolean isMeta() {
        return hasMeta;
    }

    public void setHasMeta(boolean hasMeta) {
        this.hasMeta = hasMeta;
    }

    public void setMetaUpdate(boolean metaUpdate) {
        this.metaUpdate = metaUpdate;
    }
}
