package com.telmerex.mobile.sdk.api.types;

import java.util.List;
import java.util.Map;

/**
 * Interface to represent a NEON file.
 */
public interface TelmerexNeonFile {

    /**
     * Returns true if the NEON file has a file id.
     * @return True if the NEON file has a file id.
     */
    boolean hasFileId();

    /**
     * Returns true if the NEON file has a file definition name.
     * @return True if the NEON file has a file definition name.
     */
    boolean hasFileDefinitionName();

    /**
     * Returns the file id for the given file.
     * @return The file id
     */
    byte[] getFileId();

    /**
     * Returns the display name for the given file.
     * @return The display name
     */
    String getDisplayName();

    /**
     * Returns the file definition name for the given file.
     * @return The file definition name
     */
    String getFileDefinitionName();

    /**
     * Returns the description ("label") of the file.
     * @return The label value as string
     */
    String getDescription();

    /**
     * Returns the icon data for the given file.
     * @return The icon data
     */
    String getIconData();

    /**
     * Returns the id of the LC project the file belongs to.
     * @return The LC project id
     */
    long getLcProjectId();

    /**
     * Returns the state of the file.
     * @return The file state
     */
    TelmerexNeonFileState getFileState();

    /**
     * Checks if the file holds a virtual Card Profile.
     * @return Returns true if the file holds a virtual Card Profile
     */
    boolean containsVcp();

    /**
     * Get a list of activatable RfInterface for this file
     * @return A list of all activatable RfInterface for this file
     */
    List<RfInterface> getActiveRfInterfaces();

    /**
     * Checks if a meta data value is present for a given key.
     * @param key The key to request the meta data value for
     * @return True if a meta data value is present for the provided key
     */
    boolean hasMetaDataValue(String key);

    /**
     * Get the data type for a meta data value for a given key.
     * @param key The key to request the type of the meta data value for
     * @return The type of the meta data value for the provided key
     *
     */
    TelmerexNeonFileMetaValueType getMetaDataType(String key);

    /**
     * Get the meta data value for a given key.
     * @param key The key to request the meta data value for
     * @return The meta data value as string
     *
     */
    String getMetaDataStringValue(String key);

    /**
     * Get the meta data value for a given key.
     * @param key The key to request the meta data value for
     * @return The meta data value as long
     *
     */
    long getMetaDataLongValue(String key);

    /**
     * Get the meta data value for a given key.
     * @param key The key to request the meta data value for
     * @return The meta data value as Base64 binary
     *
     */
    String getMetaDataBase64BinaryValue(String key);

    /**
     * Get the meta data for this file
     * @return A map of all meta data for this file
     */
    Map<String, TelmerexNeonFileMetaValue> getMetaData();

    /**
     * Returns true if this file follows the default configuration of the mobile app.
     * @return True if the file follows the mobile app's default configuration
     */
    boolean isMobileAppDefault();

    /**
     * Returns true if this file follows the default configuration of the LC Project.
     * @return True if the file follows the LC Project's default configuration
     */
    boolean isLcProjectDefault();

    /**
     * Returns true if this file is activated.
     * @return True if the file is activated
     */
    boolean isActivated();

}
