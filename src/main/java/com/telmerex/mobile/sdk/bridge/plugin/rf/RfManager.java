package com.telmerex.mobile.sdk.bridge.plugin.rf;

import android.content.Context;
import android.content.pm.PackageManager;

import com.telmerex.mobile.sdk.plugintypes.AddressingMode;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;

import java.util.HashMap;
import java.util.Locale;

/**
 * The RF side of the SDK requests: the BLE settings (RSSI threshold, output power, role) and, per
 * interface, the file it is activated for (identifier and addressing mode; one file an
 * interface). Support comes from the device's features. It only keeps the state the requests ask
 * for and does not drive the radios: the running SDK's radios (apdu/ReaderBridge, reached through
 * storage/CardStorage) serve its own reader command handler and state (control/RfStateManager),
 * not this session's SessionState channels and queues, so switching them from here would open
 * interfaces whose reader exchanges and LC messages never meet; joining the two is a redesign.
 */
public class RfManager {

    private final Context context;
    // readers found with a weaker signal than this are not reported (ble/BleManager's default)
    private int rssi = -70;
    private String powerLevel = "high";
    private String bleRole = null;
    private final HashMap<PluginInterfaceSource, Activation> activations = new HashMap<>();

    public RfManager(Context context) {
        this.context = context;
    }

    /**
     * No BLE or HCE library of its own, so no version: the reply leaves the key out.
     */
    public String getVersion(PluginInterfaceSource rfInterface) {
        return null;
    }

    public boolean isSupported(PluginInterfaceSource rfInterface) {
        PackageManager pm = context.getPackageManager();
        switch (rfInterface) {
            case BLE:
                return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            case HCE:
                return pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
            default:
                return false;
        }
    }

    public synchronized boolean isActivated(long identifier, AddressingMode mode, PluginInterfaceSource rfInterface) {
        Activation activation = activations.get(rfInterface);
        return activation != null && activation.identifier == identifier && activation.mode == mode;
    }

    /**
     * Activates the interface for the file, or deactivates it if it is activated for that file.
     * An unsupported interface is not activated.
     */
    public synchronized boolean toggleInterface(long identifier, AddressingMode mode, PluginInterfaceSource rfInterface) {
        if (isActivated(identifier, mode, rfInterface)) {
            activations.remove(rfInterface);
            return true;
        }
        if (!isSupported(rfInterface)) {
            return false;
        }
        activations.put(rfInterface, new Activation(identifier, mode));
        return true;
    }

    public boolean confirmActivation(long identifier, AddressingMode mode, PluginInterfaceSource rfInterface) {
        return isActivated(identifier, mode, rfInterface);
    }

    /**
     * Only the file the interface is activated for can deactivate it.
     */
    public boolean canDeactivate(long identifier, AddressingMode mode, PluginInterfaceSource rfInterface) {
        return isActivated(identifier, mode, rfInterface);
    }

    public boolean setRssi(int rssi) {
        this.rssi = rssi;
        return true;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Accepts "high", "medium", "low" and "ultralow" in any letter case.
     */
    public boolean setPowerLevel(String powerLevel) {
        if (powerLevel == null) {
            return false;
        }
        String level = powerLevel.toLowerCase(Locale.ROOT);
        if (!level.equals("high") && !level.equals("medium") && !level.equals("low") && !level.equals("ultralow")) {
            return false;
        }
        this.powerLevel = level;
        return true;
    }

    public String getPowerLevel() {
        return powerLevel;
    }

    /**
     * Only "peripheral" and "central" are accepted.
     */
    public boolean setBleRole(String bleRole) {
        if (!"peripheral".equals(bleRole) && !"central".equals(bleRole)) {
            return false;
        }
        this.bleRole = bleRole;
        return true;
    }

    public String getBleRole() {
        return bleRole;
    }

    /**
     * After a new registration the files are gone, so no interface stays activated for one.
     */
    public synchronized void clearActivations() {
        activations.clear();
    }

    private static final class Activation {
        final long identifier;
        final AddressingMode mode;

        Activation(long identifier, AddressingMode mode) {
            this.identifier = identifier;
            this.mode = mode;
        }
    }
}
