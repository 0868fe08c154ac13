/*
 * Holds a file's configuration parsed from JSON: a FileInfo, a TargetPlugin and an optional list
 * of MetaParameter entries. fromJson builds a fresh instance, hands each nested object to its own
 * fromJson, and records whether any metadata entry was read.
 */
package com.telmerex.mobile.sdk.model2;

import java.util.ArrayList;
import java.util.List;

import com.telmerex.mobile.sdk.model3.ConfigParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileConfig {

    private FileInfo fileInfo = new FileInfo();
    /**
     * Defaults to PL1 until setTargetPlugin or fromJson replaces it.
     */
    private TargetPlugin targetPlugin = TargetPlugin.PL1;
    private List<MetaParameter> metadata = new ArrayList<>();
    /**
     * True only after fromJson has read at least one metadata entry; getMetadata returns the live
     * list, so callers can change it.
     */
    private boolean metadataPresent = false;

    public FileInfo getFileInfo() {
        return this.fileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public TargetPlugin getTargetPlugin() {
        return this.targetPlugin;
    }

    public void setTargetPlugin(TargetPlugin targetPlugin) {
        this.targetPlugin = targetPlugin;
    }

    public List<MetaParameter> getMetadata() {
        return this.metadata;
    }

    public boolean hasMetadata() {
        return this.metadataPresent;
    }

    public static FileConfig fromJson(JSONObject json) throws ConfigParseException, JSONException {
        FileConfig fileConfig = new FileConfig();
        JSONObject fileInfo = json.getJSONObject("fileInfo");
        fileConfig.setFileInfo(FileInfo.fromJson(fileInfo));
        fileConfig.setTargetPlugin(TargetPlugin.valueOf(json.getString("targetPlugin")));
        fileConfig.metadataPresent = false;
        if (json.has("metadata")) {
            JSONObject metadataObj = json.getJSONObject("metadata");
            JSONArray metadataArray = metadataObj.getJSONArray("meta");
            for (int i = 0; i < metadataArray.length(); i++) {
                // Set inside the loop, so a metadata object with an empty meta array leaves
                // hasMetadata false, and a metadata object without meta makes getJSONArray throw.
                fileConfig.metadataPresent = true;
                fileConfig.getMetadata().add(MetaParameter.fromJson(metadataArray.getJSONObject(i)));
            }
        }
        return fileConfig;
    }

}
