/*
 * Connects the BLE and HCE manager libraries to the plugin layer in both directions. Calls from
 * the plugin (adding, starting, stopping and removing services, sending data, RSSI, power level
 * and BLE role) go to the manager for the chosen source once the addressing mode has been
 * converted. The managers call back through the ReaderChannel methods, which convert the library
 * types and pass the call to the ReaderFacade or the CommandProcessor. setHandlers must come
 * before start, and start must come before the service and data methods, because the availability
 * flags that start sets gate them.
 */
package com.telmerex.mobile.sdk.reader;

import android.content.Context;

import com.telmerex.mobile.sdk.ble.BleAddServiceException;
import com.telmerex.mobile.sdk.ble.BleConfig;
import com.telmerex.mobile.sdk.ble.BleException;
import com.telmerex.mobile.sdk.ble.BleManager;
import com.telmerex.mobile.sdk.ble.BleServiceStartException;
import com.telmerex.mobile.sdk.ble.BleServiceStopException;
import com.telmerex.mobile.sdk.channel.LibTypes;
import com.telmerex.mobile.sdk.channel.ReaderChannel;
import com.telmerex.mobile.sdk.error.PluginException;
import com.telmerex.mobile.sdk.hce.AidEncodingException;
import com.telmerex.mobile.sdk.hce.HceManager;
import com.telmerex.mobile.sdk.operation.Session;
import com.telmerex.mobile.sdk.plugin.AddressingMode;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;
import com.telmerex.mobile.sdk.plugintypes.PluginRequest;

import java.util.UUID;

public class TransportController implements ReaderChannel {
    private Context context;
    private BleManager bleController;
    private HceManager hceController;
    /**
     * Set by start. While it is false, every method that checks it skips the BLE manager, which
     * may never have been created.
     */
    private boolean bleAvailable = false;
    /**
     * Set by start. While it is false, the HCE manager may be missing, or it may have been built
     * and then stopped after a failed start.
     */
    private boolean hceAvailable = false;
    /**
     * Receives interface state changes and card appear and card lost events from the callbacks.
     */
    private ReaderFacade listener;
    /**
     * Handles incoming commands, finishes, access checks and session ends. The outgoing sendData
     * also uses it when data cannot be delivered.
     */
    private CommandProcessor dispatcher;
    private Session sessionStore;

    /**
     * Only stores the context; the managers are created in start.
     */
    public TransportController(Context context) {
        this.context = context;
    }

    /**
     * Call this before start. start registers this object as the listener of both managers, and
     * the callbacks use listener and dispatcher directly.
     */
    public void setHandlers(ReaderFacade listener, CommandProcessor dispatcher, Session sessionStore) {
        this.listener = listener;
        this.dispatcher = dispatcher;
        this.sessionStore = sessionStore;
    }

    /**
     * BLE is set up in slave mode and HCE is started. Each transport fails on its own, so a
     * missing BLE stack does not keep HCE from starting.
     */
    public void start() throws PluginException {
        try {
            this.bleController = new BleManager(this.context);
            this.bleController.setListener(this);
            this.bleController.setMode(BleConfig.BleLibMode.BleLibModeSlave);
            this.bleAvailable = true;
        } catch (BleException exc) {
            this.bleAvailable = false;
        }

        try {
            this.hceController = new HceManager(this.context);
            this.hceController.setListener(this);
            this.hceController.start();
            this.hceAvailable = true;
        } catch (AidEncodingException exc) {
            this.hceAvailable = false;

            // A failed start leaves the HCE manager constructed but not running. The null check
            // covers a constructor that threw before the field was ever assigned.
            if (this.hceController != null)
                this.hceController.stop();
        }
    }

    /**
     * Stop failures are swallowed separately for each manager, so a BLE failure still lets HCE
     * stop. The availability flags keep their values.
     */
    public void stop() {
        try {
            if (this.bleController != null)
                this.bleController.stop();
        } catch (Exception exc) { }

        try {
            if (this.hceController != null)
                this.hceController.stop();
        } catch (Exception exc) { }
    }

    public boolean isTransportReady(PluginInterfaceSource commSource) {
        switch (commSource) {
            case BLE:
                // The flag is checked first, so a BLE manager that failed to construct is not
                // dereferenced; the same holds for HCE below.
                return this.bleAvailable && this.bleController.isActive();
            case HCE:
                return this.hceAvailable && this.hceController.isAvailable();
            case UNKNOWN:
                return false;
            default:
                break;
        }

        return false;
    }

    /**
     * Returns false for an unavailable transport or an UNKNOWN source, and also when BLE throws
     * BleException.
     */
    public boolean isServiceActive(long id, AddressingMode usageMode, PluginInterfaceSource commSource) {
        boolean status = false;

        LibTypes.AddressingMode libKeyMode = toLibKeyMode(usageMode);

        switch (commSource) {
            case BLE:
                if (!this.bleAvailable)
                    break;
                try {
                    status = this.bleController.isServiceActive(id, libKeyMode);
                } catch (BleException exc) {
                    status = false; }
                break;
            case HCE:
                if (!this.hceAvailable)
                    break;
                status = this.hceController.isServiceActive(id, libKeyMode);
                break;
            case UNKNOWN:
            default:
                break;
        }

        return status;
    }

    /**
     * Returns false for an unavailable transport, an UNKNOWN source or an AidEncodingException
     * from HCE.
     */
    public boolean addService(long id, AddressingMode usageMode, PluginInterfaceSource commSource) {
        boolean status = false;

        LibTypes.AddressingMode libKeyMode = toLibKeyMode(usageMode);

        switch (commSource) {
            case BLE:
                if (!this.bleAvailable)
                    break;
                try {
                    status = this.bleController.addService(id, libKeyMode);
                } catch (BleAddServiceException exc) {
                    status = true;
                } catch (BleException exc) {
                    status = false;
                }
                break;
            case HCE:
                if (!this.hceAvailable)
                    break;
                try {
                    status = this.hceController.addService(id, libKeyMode);
                } catch (AidEncodingException exc) {
                    status = false;
                }
                break;
            case UNKNOWN:
            default:
                status = false;
                break;
        }

        return status;
    }

    /**
     * Starts the service on the chosen transport. It has the same availability and UNKNOWN rules
     * as addService.
     */
    public boolean startService(long id, AddressingMode usageMode, PluginInterfaceSource commSource) {
        boolean status = false;

        LibTypes.AddressingMode libKeyMode = toLibKeyMode(usageMode);

        switch (commSource) {
            case BLE:
                if (!this.bleAvailable)
                    break;
                try {
                    status = this.bleController.startService(id, libKeyMode);
                } catch (BleServiceStartException exc) {
                    status = true;
                } catch (BleException exc) {
                    status = false;
                }
                break;
            case HCE:
                if (!this.hceAvailable)
                    break;
                try {
                    status = this.hceController.startService(id, libKeyMode);
                } catch (AidEncodingException exc) {
                    status = false;
                }
                break;
            case UNKNOWN:
            default:
                status = false;
                break;
        }

        return status;
    }

    /**
     * Stops the service on the chosen transport. It has the same availability and UNKNOWN rules as
     * addService.
     */
    public boolean stopService(long id, AddressingMode usageMode, PluginInterfaceSource commSource) {
        boolean status = false;

        LibTypes.AddressingMode libKeyMode = toLibKeyMode(usageMode);

        switch (commSource) {
            case BLE:
                if (!this.bleAvailable)
                    break;
                try {
                    status = this.bleController.stopService(id, libKeyMode);
                } catch (BleServiceStopException exc) {
                    status = true;
                } catch (BleException exc) {
                    status = false;
                }
                break;
            case HCE:
                if (!this.hceAvailable)
                    break;
                try {
                    status = this.hceController.stopService(id, libKeyMode);
                } catch (AidEncodingException exc) {
                    status = false;
                }
                break;
            case UNKNOWN:
            default:
                status = false;
                break;
        }

        return status;
    }

    public boolean removeService(long id, AddressingMode usageMode, PluginInterfaceSource commSource) {
        boolean status = false;

        LibTypes.AddressingMode libKeyMode = toLibKeyMode(usageMode);

        switch (commSource) {
            case BLE:
                if (!this.bleAvailable)
                    break;
                try {
                    status = this.bleController.removeService(id, libKeyMode);
                } catch (BleServiceStartException exd) {
                    status = true;
                } catch (BleServiceStopException exd) {
                    status = true;
                } catch (BleException exc) {
                    status = false;
                }
                break;
            case HCE:
                if (!this.hceAvailable)
                    break;
                try {
                    status = this.hceController.removeService(id, libKeyMode);
                } catch (AidEncodingException exc) {
                    status = false;
                }
                break;
            case UNKNOWN:
            default:
                status = false;
                break;
        }

        return status;
    }

    /**
     * Any exception is turned into false instead of being thrown, including the
     * NullPointerException from a BLE manager that was never created.
     */
    public boolean setRssi(int rssi) {
        boolean status = false;
        try {
            this.bleController.setRssi(rssi);
            status = true;
        } catch (Exception exc) { }

        return status;
    }

    public int getRssi() {
        return this.bleController.getRssi();
    }

    public boolean setPowerLevel(String powerLevel) {
        boolean status = false;
        // A null level returns false without touching the manager.
        if (powerLevel != null) {
            BleConfig.BlePowerLevel level;
            boolean isValid = true;

            // Matching ignores case, so "Medium" selects BleLibPowerLevelMedium.
            if(powerLevel.equalsIgnoreCase("high")){
                level = BleConfig.BlePowerLevel.BleLibPowerLevelHigh;
            } else if(powerLevel.equalsIgnoreCase("medium")){
                level = BleConfig.BlePowerLevel.BleLibPowerLevelMedium;
            } else if(powerLevel.equalsIgnoreCase("low")){
                level = BleConfig.BlePowerLevel.BleLibPowerLevelLow;
            } else if(powerLevel.equalsIgnoreCase("ultralow")){
                level = BleConfig.BlePowerLevel.BleLibPowerLevelUltraLow;
            } else{
                // This value only satisfies Java's definite-assignment rule. isValid false keeps
                // it from reaching the manager, so an unrecognised name returns false.
                level = BleConfig.BlePowerLevel.BleLibPowerLevelHigh;
                isValid = false;
            }

            if(isValid) {
                // The result is whatever the manager reports for the new power mode.
                status = this.bleController.setPowerMode(level);
            }
        }
        return status;
    }

    public String getPowerLevel() {
        // Stays "unknown" when the manager throws or reports a mode other than the four handled
        // below.
        String powerLevelDesc = "unknown";
        BleConfig.BlePowerLevel powerLevel;
        try {
            powerLevel = this.bleController.getPowerMode();
            switch (powerLevel) {
                case BleLibPowerLevelUltraLow:
                    powerLevelDesc = "ultralow";
                    break;
                case BleLibPowerLevelLow:
                    powerLevelDesc = "low";
                    break;
                case BleLibPowerLevelHigh:
                    powerLevelDesc = "high";
                    break;
                case BleLibPowerLevelMedium:
                    powerLevelDesc = "medium";
                    break;
            }
        } catch (Exception e) {
            // doesn't matter
        }

        return powerLevelDesc;
    }

    public boolean setBleRole(String mode) {
        boolean status = false;
        // Role names are matched case-sensitively, unlike setPowerLevel, so "Central" returns
        // false without touching the current manager.
        if(mode.equals("peripheral") || mode.equals("central")) {
            try {
                // the BLE manager is recreated before its mode is changed
                this.bleController.release();
                this.bleController = new BleManager(this.context);
                this.bleController.setListener(this);

                if (mode.equals("peripheral")) {
                    this.bleController.setMode(BleConfig.BleLibMode.BleLibModeSlave);
                    status = true;
                } else if (mode.equals("central")) {
                    this.bleController.setMode(BleConfig.BleLibMode.BleLibModeMaster);
                    status = true;
                }
            } catch (final BleException exc) { }
        }
        return status;
    }

    public String getBleRole() {
        // Modes other than master and slave give "Unknown", capitalised, unlike the "unknown" from
        // getPowerLevel.
        String modeString = "Unknown";
        BleConfig.BleLibMode libMode = this.bleController.getMode();
        switch (libMode) {
            case BleLibModeMaster:
                modeString = "central";
                break;
            case BleLibModeSlave:
                modeString = "peripheral";
                break;
        }
        return modeString;
    }

    /**
     * Outgoing path: the plugin's data goes to the manager for commSource. The sendData override
     * further down carries incoming data the other way.
     */
    public void sendData(PluginInterfaceSource commSource, long id, AddressingMode usageMode, UUID uuid, byte[] data) {
        boolean forceConfirm = false;
        LibTypes.AddressingMode libKeyMode = toLibKeyMode(usageMode);

        switch (commSource) {
            case BLE:
                // The BLE write is skipped when this flag is set; the flag forces the local
                // finish.
                if (!this.bleAvailable) {
                    forceConfirm = true;
                } else try {
                    this.bleController.setServiceData(id, libKeyMode, data, 0);
                } catch (BleException exc) {
                    forceConfirm = true; }
                break;
            case HCE:
                if (!this.hceAvailable) {
                    forceConfirm = true;
                } else
                    this.hceController.setServiceData(id, libKeyMode, data);
                break;
            case UNKNOWN:
            default:
                // An UNKNOWN source has no manager, so it is finished locally, as a failed send
                // is.
                forceConfirm = true;
                break;
        }

        // data that could not be handed to an interface finishes the command right away
        if (forceConfirm) {
            // finishCommand marks the channel disconnected and may remove the service of a secure
            // channel.
            this.dispatcher.finishCommand(id, usageMode, commSource, uuid, data);
        }
    }

    @Override
    public void notifyState(LibTypes.LibSource libSource, LibTypes.LibState libState) {

        PluginInterfaceSource priSource = toCommType(libSource);
        PluginRequest priState = toPluginRequest(libState);

        // The library source and state are converted first; see toCommType and toPluginRequest for
        // the fallbacks.
        this.listener.notifyState(priSource, priState);
    }

    @Override
    public void openChannel(LibTypes.LibSource libSource, long id, LibTypes.AddressingMode libKeyMode) {

        PluginInterfaceSource priSource = toCommType(libSource);

        AddressingMode priKeyMode = toAddressingMode(libKeyMode);

        // The library's channel opening reaches the facade as a card appearing, with the source
        // and addressing mode converted.
        this.listener.notifyCard(id, priKeyMode, priSource);
    }

    @Override
    public void closeChannel(LibTypes.LibSource libSource, long id, LibTypes.AddressingMode libKeyMode) {

        PluginInterfaceSource priSource = toCommType(libSource);

        AddressingMode priKeyMode = toAddressingMode(libKeyMode);

        // The library's channel closing reaches the facade as a card being lost.
        this.listener.notifyCardLost(id, priKeyMode, priSource);
    }

    @Override
    public boolean checkAccess(LibTypes.LibSource libSource, long id, LibTypes.AddressingMode libKeyMode, UUID uuid) {

        PluginInterfaceSource priSource = toCommType(libSource);

        AddressingMode priKeyMode = toAddressingMode(libKeyMode);

        // The answer comes from CommandProcessor.isSessionActive, which reads only the channel's
        // notification flag.
        return this.dispatcher.isSessionActive(id, priKeyMode, priSource, uuid);
    }

    @Override
    public void sendData(LibTypes.LibSource libSource, long id, LibTypes.AddressingMode libKeyMode, byte[] data, UUID uuid) {

        PluginInterfaceSource priSource = toCommType(libSource);

        AddressingMode priKeyMode = toAddressingMode(libKeyMode);

        // Incoming command from a manager. The processor builds the response and sends it back
        // through its ReaderBridge, not through this class.
        this.dispatcher.processCommand(id, priKeyMode, priSource, uuid, data);
    }

    @Override
    public void receiveData(LibTypes.LibSource libSource, long id, LibTypes.AddressingMode libKeyMode, byte[] data, UUID uuid) {

        PluginInterfaceSource priSource = toCommType(libSource);

        AddressingMode priKeyMode = toAddressingMode(libKeyMode);

        // The manager's receiveData ends the command cycle through finishCommand.
        this.dispatcher.finishCommand(id, priKeyMode, priSource, uuid, data);
    }

    @Override
    public void removeSession(LibTypes.LibSource libSource, UUID uuid) {

        PluginInterfaceSource priSource = toCommType(libSource);

        // endSession ignores this unless the uuid equals the one that processCommand stored on the
        // channel.
        this.dispatcher.endSession(priSource, uuid);
    }

    private PluginInterfaceSource toCommType(LibTypes.LibSource libSource) {

        PluginInterfaceSource priSource;

        // Any library source other than BLE or HCE becomes UNKNOWN, which the service and send
        // methods treat as failure.
        switch (libSource) {
            case LibSourceBle:
                priSource = PluginInterfaceSource.BLE;
                break;
            case LibSourceHce:
                priSource = PluginInterfaceSource.HCE;
                break;
            default:
                priSource = PluginInterfaceSource.UNKNOWN;
                break;
        }

        return priSource;
    }

    private PluginRequest toPluginRequest(LibTypes.LibState libState) {

        PluginRequest priState;

        // Each library state maps to the plugin state of the same name; anything else becomes
        // InterfaceStateUnknown.
        switch (libState) {
            case LibStateUnknown:
                priState = PluginRequest.InterfaceStateUnknown;
                break;
            case LibStateInitDone:
                priState = PluginRequest.InterfaceStateInitDone;
                break;
            case LibStateEnabled:
                priState = PluginRequest.InterfaceStateEnabled;
                break;
            case LibStateDisabled:
                priState = PluginRequest.InterfaceStateDisabled;
                break;
            case LibStateConnected:
                priState = PluginRequest.InterfaceStateConnected;
                break;
            case LibStateDisconnected:
                priState = PluginRequest.InterfaceStateDisconnected;
                break;
            case LibStateErrorNotActivated:
                priState = PluginRequest.InterfaceStateErrorNotActivated;
                break;
            case LibStateErrorGeneral:
                priState = PluginRequest.InterfaceStateErrorGeneral;
                break;
            case LibStateErrorNotSupported:
                priState = PluginRequest.InterfaceStateErrorNotSupported;
                break;
            default:
                priState = PluginRequest.InterfaceStateUnknown;
                break;
        }

        return priState;
    }

    private AddressingMode toAddressingMode(LibTypes.AddressingMode libKeyMode) {

        AddressingMode priKeyMode;

        // Library modes other than the two named ones become Unknown.
        switch (libKeyMode) {
            case ProjectIdMode:
                priKeyMode = AddressingMode.ProjectIdMode;
                break;
            case MobileAppIdMode:
                priKeyMode = AddressingMode.MobileAppIdMode;
                break;
            default:
                priKeyMode = AddressingMode.Unknown;
        }

        return priKeyMode;
    }

    private LibTypes.AddressingMode toLibKeyMode(AddressingMode keyMode) {

        LibTypes.AddressingMode libKeyMode;

        // Plugin Unknown, like any other unmatched mode, goes to the libraries as MobileAppIdMode.
        // The two mappings are therefore not inverses: Unknown goes out as MobileAppIdMode and
        // comes back through toAddressingMode as MobileAppIdMode.
        switch (keyMode) {
            case ProjectIdMode:
                libKeyMode = LibTypes.AddressingMode.ProjectIdMode;
                break;
            case MobileAppIdMode:
                libKeyMode = LibTypes.AddressingMode.MobileAppIdMode;
                break;
            default:
                libKeyMode = LibTypes.AddressingMode.MobileAppIdMode;
        }

        return libKeyMode;
    }
}
