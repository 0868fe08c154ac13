/*
 * Translates JSON requests from the SDK side into calls on a card file store, an RF manager for
 * the BLE and HCE interfaces, and a session registry, and returns a JSON status object for each
 * request. dispatch checks the API version and caller, then routes by the operation name to one
 * public handler per operation. Each handler builds its own response and turns most failures into
 * a result code rather than throwing. The registry's device-id and SDK-version bytes, set through
 * setConfigParam and cleared in part by afterRegistration, gate later interface activation. The
 * BLE role and RSSI held by the RF manager gate BLE activation only.
 */
package com.telmerex.mobile.sdk.bridge.operation;

import com.telmerex.mobile.sdk.plugintypes.AddressingMode;
import com.telmerex.mobile.sdk.common.plugin.types.FileState;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.common.plugin.types.ResultCode;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;
import com.telmerex.mobile.sdk.model3.ConfigParseException;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.model3.RfInterfaces;
import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.core.EncodingException;
import com.telmerex.mobile.sdk.bridge.plugin.rf.RfManager;
import com.telmerex.mobile.sdk.bridge.core.store.CardStore;
import com.telmerex.mobile.sdk.bridge.core.store.StorageException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from its three collaborators, so every request reads its preconditions fresh
 * from the registry or RF manager instead of caching them here.
 */
public class OperationHandler2 {

    /**
     * Source of file ids, file types and RF interface sets for the inventory, and the store that
     * afterRegistration refreshes and clears.
     */
    private CardStore fileStore;
    /**
     * Owns interface activation, support queries, version strings and the RSSI, power level and
     * BLE role settings.
     */
    private RfManager rfManager;
    /**
     * Holds the live per-source interface objects, per-file state, and the device-id (derive info)
     * and SDK-version (precondition) bytes that the activation checks read.
     */
    private SessionState readerRegistry;

    /**
     * Stores the collaborators as given with no null checks, so a null here only fails later when
     * a handler first uses it.
     */
    public OperationHandler2(
            CardStore fileStore,
            RfManager rfManager,
            SessionState readerRegistry
    ) {
        this.fileStore = fileStore;
        this.rfManager = rfManager;
        this.readerRegistry = readerRegistry;
    }

    /**
     * Single entry point: validates envelope fields, picks a handler by name and maps any escaping
     * exception to a status response, so it never throws.
     */
    public JSONObject dispatch (JSONObject params) {
        // Starts as an empty string so the catch blocks can still name the operation if reading it
        // fails.
        String operation = "";
        JSONObject responseJson;

        try {
            // optString and optInt return an empty string and 0 for absent keys, so a request
            // without apiVersion fails the version check below rather than raising JSONException.
            operation = params.optString("operation");
            String caller = params.optString("caller");
            int apiVersion = params.optInt("apiVersion");
            // Thrown rather than returned so it reaches the InterfaceException catch and is
            // reported with buildStatus and WRONG_API_VERSION; for example apiVersion 1 or a
            // missing field both end there.
            if(2 != apiVersion) {
                throw new InterfaceException(ResultCode.WRONG_API_VERSION, "apiVersion = 2 expected");
            }
            // Only the exact name of the SDK caller type is accepted; any other string, including
            // an empty one, gets INVALID_PARAMETER before any handler runs.
            if(!caller.equals(CallerType.SDK.name())) {
                responseJson = JsonResponses.buildStatus(operation, ResultCode.INVALID_PARAMETER, "Invalid Caller ");
                return responseJson;
            }
            switch (operation) {
                case "SDK_INVENTORY" :
                    responseJson = inventoryFiles();
                    break;

                case "SDK_GET_INFO" :
                    responseJson = getInfo();
                    break;

                case "SDK_ACTIVATE_INTERFACE" :
                    responseJson = this.activateInterface(params);
                    break;

                case "SDK_DEACTIVATE_INTERFACE" :
                    responseJson = this.deactivateInterface(params);
                    break;

                case "SDK_SET_CONFIG_PARAM" :
                    responseJson = this.setConfigParam(params);
                    break;

                case "SDK_GET_CONFIG_PARAM" :
                    responseJson = this.getConfigParam(params);
                    break;

                case "SDK_AFTER_REGISTRATION" :
                    responseJson = this.afterRegistration();
                    break;

                case "SDK_LC_MESSAGE" :
                    responseJson = this.lcMessage(params);
                    break;

                case "SDK_LC_SERVICE_TAG_PW" :
                    responseJson = this.lcServiceTagPw(params);
                    break;

                case "SDK_INTERFACE_SUPPORTED" :
                    responseJson = this.interfaceSupported();
                    break;

                case "SDK_SET_FILE_STATE" :
                    responseJson = this.setFileState(params);
                    break;

                case "SDK_GET_FILE_STATE" :
                    responseJson = this.getFileState(params);
                    break;

                // The literal "UNDEFINED" shares the default branch, so it is answered as an
                // unknown operation like any unrecognised name.
                case "UNDEFINED" :
                default :
                    responseJson = JsonResponses.buildSdkStatus(
                            operation, ResultCode.UNKNOWN_OPERATION,
                            "operation not defined: " + operation);
            }
        } catch (JSONException e) {
            responseJson = JsonResponses.buildSdkStatus(
                    operation, ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
        } catch (InterfaceException e) {
            responseJson = JsonResponses.buildStatus(
                    operation, e.getResultCode(), e.getLocalizedMessage());
        } catch (Exception e) {
            responseJson = JsonResponses.buildSdkStatus(
                    operation, ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }

        return responseJson;
    }

    /**
     * Lists every stored file with its name, type and RF interfaces; it returns an inventory
     * response rather than a plain status.
     */
    public JSONObject inventoryFiles() throws JSONException {
        JSONObject resultJson;

        try {
            ArrayList<FileId> fileIdList = fileStore.listFileIds();
            JSONArray fileList = new JSONArray();

            for (FileId fileId : fileIdList) {
                // The inner try covers only ConfigParseException, so one file whose type or
                // interface data cannot be parsed is left out of the list while the others are
                // still reported.
                try {
                    JSONObject fileObj = new JSONObject();
                    byte fileType = fileStore.getFileType(fileId);
                    RfInterfaces rfInterfaces = fileStore.getRfInterfaces(fileId);

                    fileObj.put("fileName", FileId.toJson(fileId));
                    fileObj.put("fileType", fileType);
                    fileObj.put("rfInterfaces", RfInterfaces.toJson(rfInterfaces));

                    fileList.put(fileObj);
                } catch (ConfigParseException ignored) {
                }
            }

            resultJson = JsonResponses.buildInventory(fileList);
        } catch (StorageException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_INVENTORY", ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }

        return resultJson;
    }

    /**
     * Starts from an OK status and adds three version strings; the plugin version is fixed in code
     * while the BLE and HCE ones come from the RF manager.
     */
    public JSONObject getInfo() {
        JSONObject resultJson;

        try {
            resultJson = JsonResponses.buildSdkStatus("SDK_GET_INFO", ResultCode.OK, "");

            String pluginVersion = "2.0.10.0";
            String bleVersion    = rfManager.getVersion(PluginInterfaceSource.BLE);
            String hceVersion    = rfManager.getVersion(PluginInterfaceSource.HCE);

            resultJson.put("telmerexReaderPluginVersion", pluginVersion);
            resultJson.put("telmerexBleLibVersion", bleVersion);
            resultJson.put("telmerexHceLibVersion", hceVersion);
        } catch (JSONException e) {
            resultJson = JsonResponses.buildSdkStatus(
                    "SDK_GET_INFO", ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
        }

        return resultJson;
    }

    /**
     * Activates BLE or HCE for one identifier and addressing mode after checking global and
     * interface-specific preconditions; JSONException from a missing or mistyped field is not
     * caught here and goes to dispatch.
     */
    public JSONObject activateInterface(JSONObject params) throws JSONException {
        JSONObject resultJson;

        try {
            long identifier         = params.getLong("identifier");
            int addressingModeValue = params.getInt("addressingMode");
            String rfInterfaceValue = params.getString("rfInterface");

            AddressingMode addressingMode;

            // Checks run in a fixed order: SDK version, device id, addressing mode, then
            // interface-specific ones, so the first missing setting is the one reported.
            if (!isSdkVersionSet()) {
                throw new InterfaceException(ResultCode.ACTIVATE_INTERFACE_ERROR, "SDK Version not set");
            }

            if (!isDeviceIdSet()) {
                throw new InterfaceException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Device Id not set");
            }

            // Wire values map as 1 to MobileAppIdMode and 0 to ProjectIdMode; any other number,
            // such as 2, is rejected before any RF call.
            if (1 == addressingModeValue) {
                addressingMode = AddressingMode.MobileAppIdMode;
            } else if (0 == addressingModeValue) {
                addressingMode = AddressingMode.ProjectIdMode;
            } else {
                throw new InterfaceException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Interface Addressing mode not supported");
            }

            // BLE alone also needs a BLE role and an RSSI threshold in range; HCE skips both
            // checks.
            if (rfInterfaceValue.equals("ble")) {
                if (!isBleRoleSet()) {
                    throw new InterfaceException(ResultCode.ACTIVATE_INTERFACE_ERROR, "No BLE Role set");
                }

                if (!isRssiThresholdSet()) {
                    throw new InterfaceException(ResultCode.ACTIVATE_INTERFACE_ERROR, "RSSI threshold not set");
                }

                // Toggles only when not already active, then re-reads the state instead of
                // trusting the toggle's return value, so a toggle that leaves the interface
                // inactive is reported as a failure.
                if (!rfManager.isActivated(identifier, addressingMode, PluginInterfaceSource.BLE)) {
                    rfManager.toggleInterface(identifier, addressingMode, PluginInterfaceSource.BLE);

                    if (!rfManager.isActivated(identifier, addressingMode, PluginInterfaceSource.BLE)) {
                        throw new InterfaceException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Activation on BLE interface failed");
                    }
                }

                // Confirmation runs even when the interface was already active, so a repeat
                // activation still needs the RF manager to confirm it.
                if (!rfManager.confirmActivation(identifier, addressingMode, PluginInterfaceSource.BLE)) {
                    throw new InterfaceException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Activation on BLE interface failed");
                }
            } else if (rfInterfaceValue.equals("hce")) {
                if (!rfManager.isActivated(identifier, addressingMode, PluginInterfaceSource.HCE)) {
                    rfManager.toggleInterface(identifier, addressingMode, PluginInterfaceSource.HCE);

                    if (!rfManager.isActivated(identifier, addressingMode, PluginInterfaceSource.HCE)) {
                        throw new InterfaceException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Activation on HCE interface failed");
                    }
                }

                if (!rfManager.confirmActivation(identifier, addressingMode, PluginInterfaceSource.HCE)) {
                    throw new InterfaceException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Activation on HCE interface failed");
                }
            } else {
                // Interface names are matched case-sensitively, so "BLE" or "Hce" land here.
                throw new InterfaceException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Unknown interface");
            }

            resultJson = JsonResponses.buildSdkStatus("SDK_ACTIVATE_INTERFACE", ResultCode.OK, "");
        } catch (InterfaceException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_ACTIVATE_INTERFACE", e.getResultCode(), e.getLocalizedMessage());
        }

        return resultJson;
    }

    /**
     * Deactivates BLE or HCE for one identifier and addressing mode; unlike activation it does not
     * require the SDK version, device id, role or RSSI to be set.
     */
    public JSONObject deactivateInterface(JSONObject params) throws JSONException {
        JSONObject resultJson;

        try {
            long identifier       = params.getLong("identifier");
            int addressingModeInt = params.getInt("addressingMode");
            String rfInterface    = params.getString("rfInterface");

            AddressingMode addressingMode;

            // Validates the mode before the interface name, so a bad mode is reported even when
            // the interface name is also unknown.
            if (addressingModeInt == 0 || addressingModeInt == 1) {
                addressingMode = addressingModeInt == 1 ?
                        AddressingMode.MobileAppIdMode
                        : AddressingMode.ProjectIdMode;
                if(rfInterface.equals("ble")) {
                    RfInterface2 iface = readerRegistry.getRfInterface(PluginInterfaceSource.BLE);
                    // If the registry's live interface object is active and bound to the same
                    // identifier and mode, it is only flagged as deactivated and the RF manager is
                    // not toggled.
                    if(iface != null && iface.isActive() && iface.getIdentifier() == identifier && iface.getAddressingMode() == addressingMode) {
                        iface.markDeactivated(true);
                    } else if (rfManager.canDeactivate(identifier, addressingMode, PluginInterfaceSource.BLE)) {
                        if (rfManager.toggleInterface(identifier, addressingMode, PluginInterfaceSource.BLE)) {
                            // ok
                        } else {
                            throw new InterfaceException(ResultCode.DEACTIVATE_INTERFACE_ERROR, "Deactivation on BLE interface failed");
                        }
                    } else {
                        throw new InterfaceException(ResultCode.DEACTIVATE_INTERFACE_ERROR, "Deactivation on BLE interface failed");
                    }
                } else if (rfInterface.equals("hce")) {
                    RfInterface2 iface = readerRegistry.getRfInterface(PluginInterfaceSource.HCE);
                    // Same matching rule as the BLE branch: live object first, then the RF manager
                    // path.
                    if(iface != null && iface.isActive() && iface.getIdentifier() == identifier && iface.getAddressingMode() == addressingMode) {
                        iface.markDeactivated(true);
                    } else if (rfManager.canDeactivate(identifier, addressingMode, PluginInterfaceSource.HCE)) {
                        if (rfManager.toggleInterface(identifier, addressingMode, PluginInterfaceSource.HCE)) {
                            // ok
                        } else {
                            throw new InterfaceException(ResultCode.DEACTIVATE_INTERFACE_ERROR, "Deactivation on HCE interface failed");
                        }
                    } else {
                        throw new InterfaceException(ResultCode.DEACTIVATE_INTERFACE_ERROR, "Deactivation on HCE interface failed");
                    }
                } else {
                    throw new InterfaceException(ResultCode.DEACTIVATE_INTERFACE_ERROR, "Unknown interface");
                }
            } else {
                // Reported with ACTIVATE_INTERFACE_ERROR, so callers see that code here rather
                // than DEACTIVATE_INTERFACE_ERROR.
                throw new InterfaceException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Interface Addressing mode not supported");
            }

            resultJson = JsonResponses.buildSdkStatus("SDK_DEACTIVATE_INTERFACE", ResultCode.OK, "");
        } catch (InterfaceException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_DEACTIVATE_INTERFACE", e.getResultCode(), e.getLocalizedMessage());
        }

        return resultJson;
    }

    /**
     * Applies any mix of five optional settings in one call; a key that is absent or empty counts
     * as not supplied.
     */
    public JSONObject setConfigParam(JSONObject params) {
        JSONObject resultJson;

        String rssi        = params.optString("rssi");
        String powerlevel  = params.optString("powerlevel");
        String bleRole     = params.optString("bleRole");
        String deviceId    = params.optString("deviceId");
        String sdkVersion  = params.optString("sdkVersion");

        try {

            // With no setting supplied the request is rejected as a whole, so an empty or
            // unrelated payload cannot return OK.
            if (rssi.length() == 0
                && powerlevel.length() == 0
                && bleRole.length() == 0
                && deviceId.length() == 0
                && sdkVersion.length() == 0)
            {
                throw new InterfaceException(ResultCode.INVALID_PARAMETER, "Invalid key");
            }

            // Settings are applied in a fixed order with no rollback: for
            // {"rssi":"-70","bleRole":"x"} the RSSI becomes -70, and if the RF manager then
            // rejects the role the call returns GENERAL_ERROR with the RSSI still changed.
            if (rssi.length() != 0) {
                // parseInt throws NumberFormatException for text such as "abc", which this method
                // does not catch; dispatch reports it as GENERAL_ERROR.
                int rssiValue = Integer.parseInt(rssi);
                if (!rfManager.setRssi(rssiValue)) {
                    throw new InterfaceException(ResultCode.GENERAL_ERROR, "Failed to set RSSI value: " + rssi);
                }
            }

            if (powerlevel.length() != 0) {
                if (!rfManager.setPowerLevel(powerlevel)) {
                    throw new InterfaceException(ResultCode.GENERAL_ERROR, "Failed to set Power Level value: " + powerlevel);
                }
            }

            if (bleRole.length() != 0) {
                if (!rfManager.setBleRole(bleRole)) {
                    throw new InterfaceException(ResultCode.GENERAL_ERROR, "Failed to set BLE Role value: " + bleRole);
                }
            }

            // The device id arrives as hex and is stored as raw bytes in the registry's derive
            // info, which isDeviceIdSet later tests for a non-empty length.
            if (deviceId.length() != 0) {
                byte[] deviceIdBytes = ByteUtils.fromHex(deviceId);
                readerRegistry.setDeriveInfo(deviceIdBytes);
            }

            // The SDK version is likewise hex-decoded into the registry's precondition bytes,
            // which isSdkVersionSet tests.
            if (sdkVersion.length() != 0) {
                byte[] sdkVersionBytes = ByteUtils.fromHex(sdkVersion);
                readerRegistry.setPrecondition(sdkVersionBytes);
            }

            resultJson = JsonResponses.buildSdkStatus("SDK_SET_CONFIG_PARAM", ResultCode.OK, "");
        } catch (InterfaceException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_SET_CONFIG_PARAM", e.getResultCode(), e.getLocalizedMessage());
        } catch (EncodingException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_SET_CONFIG_PARAM", ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
        }

        return resultJson;
    }

    /**
     * Reads one setting named by key; the RF settings come from the RF manager and the two byte
     * settings from the registry, hex-encoded.
     */
    public JSONObject getConfigParam(JSONObject params) {
        JSONObject resultJson;
        String key = params.optString("key");

        try {
            // The OK response is built first and the value added to it; an unknown key replaces it
            // with an error, so no value field goes out with that error.
            resultJson = JsonResponses.buildSdkStatus("SDK_GET_CONFIG_PARAM", ResultCode.OK, "");

            if (key.equals("rssi")) {
                // RSSI is returned as a string, matching the string form that setConfigParam
                // parses.
                resultJson.put("value", String.valueOf(rfManager.getRssi()));
            } else if (key.equals("powerlevel")) {
                resultJson.put("value", rfManager.getPowerLevel());
            } else if (key.equals("bleRole")) {
                resultJson.put("value", rfManager.getBleRole());
            } else if (key.equals("deviceId")) {
                // After afterRegistration clears the derive info, this is the hex form of an empty
                // byte array.
                resultJson.put("value", ByteUtils.toHex(readerRegistry.getDeriveInfo()));
            } else if (key.equals("sdkVersion")) {
                resultJson.put("value", ByteUtils.toHex(readerRegistry.getPrecondition()));
            } else {
                // A missing key reads as an empty string and ends here as "Invalid key: ".
                resultJson = JsonResponses.buildSdkStatus("SDK_GET_CONFIG_PARAM", ResultCode.INVALID_PARAMETER, "Invalid key: " + key);
            }
        } catch (EncodingException | JSONException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_GET_CONFIG_PARAM", ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
        }

        return resultJson;
    }

    /**
     * Resets per-registration state: reloads the store, drops each file's state and data, clears
     * the device id and all activations, and keeps the SDK version.
     */
    public JSONObject afterRegistration() {
        JSONObject resultJson;

        // Preset to OK so that per-file failures swallowed below still leave a success response.
        resultJson = JsonResponses.buildSdkStatus("SDK_AFTER_REGISTRATION", ResultCode.OK, "");

        try {
            // Refresh runs before listing so the loop works over the store's current file set.
            fileStore.refresh();

            for (FileId fileId : fileStore.listFileIds()) {
                try {
                    // Any exception for one file is ignored, so a file whose state or data cannot
                    // be removed does not stop the clean-up of the rest.
                    readerRegistry.removeFileState(fileId);
                    fileStore.clearFileData(fileId);
                } catch (Exception ignore) {}
            }

            // reset derive info
            readerRegistry.setDeriveInfo(new byte[0]);

            rfManager.clearActivations();
        } catch (StorageException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_AFTER_REGISTRATION", ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }

        return resultJson;
    }

    /**
     * Sends one hex-decoded message on the chosen interface in plain or encrypted-and-MACed mode;
     * missing fields here give INVALID_PARAMETER instead of reaching dispatch.
     */
    public JSONObject lcMessage(JSONObject params) {
        JSONObject resultJson;

        try {
            resultJson = JsonResponses.buildSdkStatus("SDK_LC_MESSAGE", ResultCode.OK, "");

            // Fields are read in the order data, rfInterface, mode, so bad hex in data is reported
            // before a bad interface name or mode.
            byte[] data = ByteUtils.fromHex(params.getString("data"));
            String rfInterface = params.getString("rfInterface");
            int mode = params.getInt("mode");

            MessageMode modeEnum;

            // Mode 0 means plain and 1 means encrypted with MACed file keys; any other value, such
            // as 2, is rejected before the interface is looked up.
            if (mode == 0) {
                modeEnum = MessageMode.PLAIN;
            } else if (mode == 1) {
                modeEnum = MessageMode.ENCRYPTED_MACED_FILE_KEYS;
            } else {
                throw new InterfaceException(ResultCode.INVALID_PARAMETER, "Invalid value for parameter mode");
            }

            RfInterface2 rfIface;

            if (rfInterface.equals("ble")) {
                rfIface = readerRegistry.getRfInterface(PluginInterfaceSource.BLE);
                // When no live interface object is registered for the source, nothing is sent and
                // the response stays OK.
                if (rfIface != null) {
                    rfIface.sendLcMessage(modeEnum, data);
                }
            } else if (rfInterface.equals("hce")) {
                rfIface = readerRegistry.getRfInterface(PluginInterfaceSource.HCE);
                if (rfIface != null) {
                    rfIface.sendLcMessage(modeEnum, data);
                }
            } else {
                throw new InterfaceException(ResultCode.INVALID_PARAMETER, "Invalid value for parameter rfInterface");
            }
        } catch (EncodingException | JSONException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_LC_MESSAGE", ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
       } catch (InterfaceException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_LC_MESSAGE", e.getResultCode(), e.getLocalizedMessage());
        } catch (ProtocolException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_LC_MESSAGE", e.getResultCode(), e.getLocalizedMessage());
        }

        return resultJson;
    }

    /**
     * Same flow as lcMessage without a mode: decodes hex data and hands it to the live interface
     * for the chosen source.
     */
    public JSONObject lcServiceTagPw(JSONObject params) {
        JSONObject resultJson;

        try {
            resultJson = JsonResponses.buildSdkStatus("SDK_LC_SERVICE_TAG_PW", ResultCode.OK, "");

            byte[] data = ByteUtils.fromHex(params.getString("data"));
            String rfInterface = params.getString("rfInterface");

            RfInterface2 rfIface;

            if (rfInterface.equals("ble")) {
                rfIface = readerRegistry.getRfInterface(PluginInterfaceSource.BLE);
                // As in lcMessage, a missing interface object means the data is dropped and OK is
                // still returned.
                if (rfIface != null) {
                    rfIface.sendServiceTagPw(data);
                }
            } else if (rfInterface.equals("hce")) {
                rfIface = readerRegistry.getRfInterface(PluginInterfaceSource.HCE);
                if (rfIface != null) {
                    rfIface.sendServiceTagPw(data);
                }
            } else {
                throw new InterfaceException(ResultCode.INVALID_PARAMETER, "Invalid value for parameter rfInterface");
            }
        } catch (EncodingException | JSONException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_LC_SERVICE_TAG_PW", ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
        } catch (InterfaceException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_LC_SERVICE_TAG_PW", e.getResultCode(), e.getLocalizedMessage());
        } catch (ProtocolException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_LC_SERVICE_TAG_PW", e.getResultCode(), e.getLocalizedMessage());
        }

        return resultJson;
    }

    /**
     * Asks the RF manager about BLE and HCE separately and reports both flags in the same
     * RfInterfaces shape the inventory uses.
     */
    public JSONObject interfaceSupported() {
        JSONObject resultJson;

        try {
            resultJson = JsonResponses.buildSdkStatus("SDK_INTERFACE_SUPPORTED", ResultCode.OK, "");

            boolean ble = rfManager.isSupported(PluginInterfaceSource.BLE);
            boolean hce = rfManager.isSupported(PluginInterfaceSource.HCE);

            RfInterfaces rfInterfaceList = new RfInterfaces(ble, hce);

            resultJson.put("rfInterfaces", RfInterfaces.toJson(rfInterfaceList));
        } catch (JSONException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_INTERFACE_SUPPORTED", ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
        }

        return resultJson;
    }

    /**
     * Sets three flags for one file; all three booleans are required, and getBoolean throws
     * JSONException for a missing or non-boolean value.
     */
    public JSONObject setFileState(JSONObject params) {
        JSONObject resultJson;

        try {
            FileId fileId = FileId.fromJson(params.getJSONObject("fileName"));
            boolean isActive = params.getBoolean("fileIsActive");
            boolean isDefault = params.getBoolean("fileIsDefault");
            boolean isProjectDefault = params.getBoolean("fileIsProjectDefault");

            // The registry returns false for a file it has no state entry for, and that becomes
            // FILE_NOT_FOUND instead of creating the entry.
            if (readerRegistry.updateFileState(fileId, isActive, isDefault, isProjectDefault)) {
                resultJson = JsonResponses.buildSdkStatus("SDK_SET_FILE_STATE", ResultCode.OK, "");
            } else {
                throw new InterfaceException(ResultCode.FILE_NOT_FOUND, "File not in FileStateInfo Collection");
            }
        } catch (ConfigParseException | JSONException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_SET_FILE_STATE", ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
        } catch (InterfaceException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_SET_FILE_STATE", e.getResultCode(), e.getLocalizedMessage());
        }

        return resultJson;
    }

    /**
     * Looks up the stored state of one file and returns it under fileStateInfo.
     */
    public JSONObject getFileState(JSONObject params) {
        JSONObject resultJson;

        try {
            FileId fileId = FileId.fromJson(params.getJSONObject("fileName"));
            FileState fileState = readerRegistry.getFileState(fileId);

            // A null state, for example after afterRegistration has removed it, is reported as
            // FILE_NOT_FOUND.
            if (fileState != null) {
                resultJson = JsonResponses.buildSdkStatus("SDK_GET_FILE_STATE", ResultCode.OK, "");
                resultJson.put("fileStateInfo", FileState.toJson(fileState));
            } else {
                throw new InterfaceException(ResultCode.FILE_NOT_FOUND, "File not in FileStateInfo Collection");
            }
        } catch (ConfigParseException | JSONException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_GET_FILE_STATE", ResultCode.INVALID_PARAMETER, e.getLocalizedMessage());
        } catch (InterfaceException e) {
            resultJson = JsonResponses.buildSdkStatus("SDK_GET_FILE_STATE", e.getResultCode(), e.getLocalizedMessage());
        }

        return resultJson;
    }

    
    /**
     * True once a non-empty SDK version has been stored through setConfigParam.
     */
    private boolean isSdkVersionSet() {
        return readerRegistry.getPrecondition().length > 0;
    }

    /**
     * True once a non-empty device id has been stored; afterRegistration resets it to empty.
     */
    private boolean isDeviceIdSet() {
        return readerRegistry.getDeriveInfo().length > 0;
    }

    /**
     * Only the exact values "peripheral" and "central" count as set, so any other role the RF
     * manager accepted still blocks BLE activation.
     */
    private boolean isBleRoleSet() {
        return rfManager.getBleRole() != null
               && (rfManager.getBleRole().equals("peripheral") || rfManager.getBleRole().equals("central"));
    }

    /**
     * Accepts -128 to 0 inclusive: -70 and 0 pass, while 5 or -129 make BLE activation fail with
     * "RSSI threshold not set".
     */
    private boolean isRssiThresholdSet() {
        return rfManager.getRssi() <= 0
               && rfManager.getRssi() >= -128;
    }
}
