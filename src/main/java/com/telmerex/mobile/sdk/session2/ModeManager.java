/*
 * Tracks hardware and activation state for three transports (BLE peripheral, BLE central, HCE),
 * and keeps for each transport the file numbers registered with the Callback through
 * activatePluginInterface. While enabled, reapplyFlags walks the deployed files from the Callback
 * and hands each one to applyProject with that transport's mobile-app-id flag. While disabled,
 * disableDeployed passes false instead, so registered numbers are withdrawn. addMobileAppId and
 * removeMobileAppId register or unregister the id first, then update the flag and rerun one of
 * those walks. Flags and maps are guarded by the lock monitor plus a busy flag, and Callback
 * registration calls are serialized on cardLock.
 */
package com.telmerex.mobile.sdk.session2;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.device.AddressingMode2;
import com.telmerex.mobile.sdk.device.DeviceStatus;
import com.telmerex.mobile.sdk.device.TransportType;
import com.telmerex.mobile.sdk.model2.FileState;
import com.telmerex.mobile.sdk.model2.SdkFile;

import java.util.HashMap;
import java.util.List;

public class ModeManager {

    /**
     * Master switch, changed only through setEnabled; it decides whether a change re-registers
     * deployed files or withdraws them.
     */
    private boolean enabled;

    /**
     * Set by addMobileAppId and cleared by removeMobileAppId when the mode is MobileAppIdMode for
     * BLE peripheral, then passed to applyProject as the flag that allows registering; the central
     * and HCE flags below work the same way for their transports.
     */
    private boolean peripheralMobileAppId;

    private boolean centralMobileAppId;

    private boolean hceMobileAppId;

    /**
     * Maps a file's storage id text to its file number for files registered on BLE peripheral;
     * several keys may share one number, which is registered once. The map is a raw type and its
     * values are read back as Long.
     */
    private final HashMap peripheralIds;

    /**
     * Same storage-id-to-file-number bookkeeping, for BLE central.
     */
    private final HashMap centralIds;

    /**
     * Same bookkeeping, for HCE.
     */
    private final HashMap hceIds;

    /**
     * Guards the flags and maps; Java monitors are reentrant, so the nested synchronized blocks in
     * reapplyFlags, refresh and applyProject do not block the thread that already holds it.
     */
    private final Object lock;

    /**
     * Supplies the file list and performs plugin-interface activation and deactivation.
     */
    private Callback context;

    /**
     * Claimed by acquireLock and cleared by releaseLock around each full walk of files or refresh.
     */
    private boolean busy;

    /**
     * Held only around Callback activation and deactivation, so those calls never overlap each
     * other.
     */
    private final Object cardLock;

    /**
     * The activated and hardware-enabled pairs below are written only by updateState and read by
     * isActivated and isHardwareEnabled, without taking lock.
     */
    private boolean peripheralActivated;

    private boolean centralActivated;

    private boolean hceActivated;

    private boolean peripheralEnabled;

    private boolean centralEnabled;

    private boolean hceEnabled;

    /**
     * Every flag starts false and the maps start empty, so both status queries report false until
     * updateState supplies a status.
     */
    public ModeManager(Callback callback) {
        context = callback;
        peripheralActivated = false;
        centralActivated = false;
        hceActivated = false;

        peripheralEnabled = false;
        centralEnabled = false;
        hceEnabled = false;

        peripheralMobileAppId = false;
        centralMobileAppId = false;
        hceMobileAppId = false;

        enabled = false;

        hceIds = new HashMap(10);
        peripheralIds = new HashMap(10);
        centralIds = new HashMap(10);

        lock = new Object();
        cardLock = new Object();
        busy = false;
    }

    /**
     * Acts only on a change, so calling with the current value does nothing; turning on
     * re-registers deployed files for flagged transports, and turning off withdraws them.
     */
    public void setEnabled(boolean enable) {
        synchronized (lock) {
            if (enable != enabled) {
                enabled = enable;
                if (enabled) {
                    reapplyFlags();
                } else {
                    handleDisabled();
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Applies one file to all three transports with their current flags, without the enabled check
     * or deployed-state filter that reapplyFlags uses.
     */
    public void refresh(SdkFile sdkFile) {
        acquireLock();
        synchronized (lock) {
            applyProject(sdkFile, TransportType.BLE_PERIPHERAL, peripheralMobileAppId);
            applyProject(sdkFile, TransportType.BLE_CENTRAL, centralMobileAppId);
            applyProject(sdkFile, TransportType.HCE, hceMobileAppId);
        }
        releaseLock();
    }

    /**
     * Clears flags and maps only; no deactivation is sent through the Callback for the numbers
     * that were recorded.
     */
    public void reset() {
        synchronized (lock) {
            peripheralMobileAppId = false;
            centralMobileAppId = false;
            hceMobileAppId = false;
            peripheralIds.clear();
            centralIds.clear();
            hceIds.clear();
        }
    }

    /**
     * If addId throws, the exception propagates before any flag changes and nothing is reapplied;
     * its boolean result is ignored, and other modes register the id without touching the flags.
     */
    public void addMobileAppId(long appId, AddressingMode2 mode, TransportType type) throws ModeException {
        addId(appId, mode, type);

        if (mode == AddressingMode2.MobileAppIdMode) {
            if (type == TransportType.BLE_PERIPHERAL) {
                peripheralMobileAppId = true;
            } else if (type == TransportType.BLE_CENTRAL) {
                centralMobileAppId = true;
            } else if (type == TransportType.HCE) {
                hceMobileAppId = true;
            }
        }
        // Either walk reads the flag just set: after adding HCE in MobileAppIdMode while enabled,
        // every deployed read-protected file is registered for HCE.
        if (enabled) {
            reapplyFlags();
        } else {
            handleDisabled();
        }
    }

    /**
     * Mirror of addMobileAppId; once the flag is false, the following walk reaches applyProject
     * with add false, which drops each recorded file for that transport and deactivates numbers no
     * longer shared.
     */
    public void removeMobileAppId(long appId, AddressingMode2 mode, TransportType type) throws ModeException {
        removeId(appId, mode, type);

        if (mode == AddressingMode2.MobileAppIdMode) {
            if (type == TransportType.BLE_PERIPHERAL) {
                peripheralMobileAppId = false;
            } else if (type == TransportType.BLE_CENTRAL) {
                centralMobileAppId = false;
            } else if (type == TransportType.HCE) {
                hceMobileAppId = false;
            }
        }

        if (enabled) {
            reapplyFlags();
        } else {
            handleDisabled();
        }
    }

    /**
     * The parameter named enabled shadows the field, so the master switch is untouched here.
     * Statuses without hardware clear both booleans, while HW_ENABLED sets hardware on but leaves
     * activation as it was, so ACTIVATED followed by HW_ENABLED still reports activated. Other
     * transport types are ignored, and a null status throws NullPointerException from the switch.
     */
    public void updateState(TransportType type, DeviceStatus enabled) {
        if (type == TransportType.BLE_PERIPHERAL) {
            switch (enabled) {
                case UNKNOWN:
                case NOT_SUPPORTED:
                case NOT_HW_ENABLED:
                    peripheralEnabled = false;
                    peripheralActivated = false;

                    break;
                case HW_ENABLED:
                    peripheralEnabled = true;

                    break;
                case ACTIVATED:
                    peripheralActivated = true;
                    peripheralEnabled = true;

                    break;
                case DEACTIVATED:
                    peripheralActivated = false;
                    peripheralEnabled = true;

                    break;
            }
        } else if (type == TransportType.BLE_CENTRAL) {
            switch (enabled) {
                case UNKNOWN:
                case NOT_SUPPORTED:
                case NOT_HW_ENABLED:
                    centralEnabled = false;
                    centralActivated = false;

                    break;
                case HW_ENABLED:
                    centralEnabled = true;

                    break;
                case ACTIVATED:
                    centralActivated = true;
                    centralEnabled = true;

                    break;
                case DEACTIVATED:
                    centralActivated = false;
                    centralEnabled = true;

                    break;
            }
        } else if (type == TransportType.HCE) {
            switch (enabled) {
                case UNKNOWN:
                case NOT_SUPPORTED:
                case NOT_HW_ENABLED:
                    hceEnabled = false;
                    hceActivated = false;

                    break;
                case HW_ENABLED:
                    hceEnabled = true;

                    break;
                case ACTIVATED:
                    hceActivated = true;
                    hceEnabled = true;

                    break;
                case DEACTIVATED:
                    hceActivated = false;
                    hceEnabled = true;

                    break;
            }
        }
    }

    /**
     * Transports outside the three cases give false; ModeException is declared but never thrown by
     * this body.
     */
    public boolean isActivated(TransportType type) throws ModeException {
        switch (type) {
            case BLE_PERIPHERAL:
                return peripheralActivated;
            case BLE_CENTRAL:
                return centralActivated;
            case HCE:
                return hceActivated;
        }
        return false;
    }

    /**
     * Same mapping as isActivated, applied to the hardware-enabled booleans.
     */
    public boolean isHardwareEnabled(TransportType type) throws ModeException {
        switch (type) {
            case BLE_PERIPHERAL:
                return peripheralEnabled;
            case BLE_CENTRAL:
                return centralEnabled;
            case HCE:
                return hceEnabled;
        }
        return false;
    }

    /**
     * Walks only while enabled and applies only deployed files. Any exception from getFiles or
     * applyProject ends the walk silently, so files after the failing one stay as they were; busy
     * is released on both branches.
     */
    private void reapplyFlags() {
        acquireLock();
        synchronized (lock) {
            if (enabled) {
                try {
                    List<SdkFile> projects = context.getFiles();
                    for (SdkFile project : projects) {
                        if (project.getStatus() == FileState.deployed) {
                            applyProject(project, TransportType.BLE_PERIPHERAL, peripheralMobileAppId);
                            applyProject(project, TransportType.BLE_CENTRAL, centralMobileAppId);
                            applyProject(project, TransportType.HCE, hceMobileAppId);
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                releaseLock();
                return;
            }
        }
        releaseLock();
    }

    /**
     * Returns early if enabled has turned back on. Otherwise it passes false for every transport,
     * sending each deployed file down applyProject's removal branch, and a CoreException from
     * getFiles is swallowed.
     */
    private void disableDeployed() {
        acquireLock();
        synchronized (lock) {
            if (enabled) {
                releaseLock();
                return;
            }

            List<SdkFile> projects;
            try {
                projects = context.getFiles();
                for (SdkFile project : projects) {
                    if (project.getStatus() == FileState.deployed) {
                        applyProject(project, TransportType.BLE_PERIPHERAL, false);
                        applyProject(project, TransportType.BLE_CENTRAL, false);
                        applyProject(project, TransportType.HCE, false);
                    }
                }
            } catch (CoreException e) {
            }
        }
        releaseLock();
    }

    // Waits up to ten rounds of 10 ms for the busy flag to clear, then claims it if free.
    private void acquireLock() {
        synchronized (lock) {
            int step = 0;
            while (busy && step < 10) {
                try {
                    Thread.sleep(10);
                    step++;
                } catch (InterruptedException e) {
                }
            }
            if (!busy) {
                busy = true;
            }
        }
    }

    private void releaseLock() {
        synchronized (lock) {
            busy = false;
        }
    }

    /**
     * Guard for callers that reach here while enabled is already true.
     */
    private void handleDisabled() {
        if (enabled) {
            return;
        }
        disableDeployed();
    }

    /**
     * Turns the Callback's CoreException into a ModeException carrying the same status; the
     * Callback's boolean is returned, but every caller here ignores it.
     */
    private boolean addId(long id, AddressingMode2 mode, TransportType type) throws ModeException {
        try {
            synchronized (cardLock) {
                return context.activatePluginInterface(id, mode, type);
            }
        } catch (CoreException e) {
            throw new ModeException(e.getStatus());
        }
    }

    private boolean removeId(long id, AddressingMode2 mode, TransportType type) throws ModeException {
        try {
            synchronized (cardLock) {
                return context.deactivatePluginInterface(id, mode, type);
            }
        } catch (CoreException e) {
            throw new ModeException(e.getStatus());
        }
    }

    private void applyProject(SdkFile sdkFile, TransportType type, boolean enabledFlag) {
        synchronized (lock) {
            // Only read-protected files are ever added. A file that is not read-protected, or a
            // transport whose flag is false, takes the removal branch, so a file that loses read
            // protection is unregistered on the next walk.
            boolean add = sdkFile.isReadProtected() && enabledFlag;
            HashMap map = null;
            if (type == TransportType.BLE_PERIPHERAL) {
                map = peripheralIds;
            } else if (type == TransportType.BLE_CENTRAL) {
                map = centralIds;
            } else if (type == TransportType.HCE) {
                map = hceIds;
            } else {
                // Transports outside the three leave every map unchanged.
                return;
            }

            if (map == null) {
                return;
            }

            if (add) {
                // A file number already in the map is registered only once and shared. For storage
                // ids "A" and "B" both on file 7, "A" calls activatePluginInterface(7), "B" only records its
                // key, and deactivatePluginInterface(7) runs only after both keys are removed.
                if (map.containsValue(sdkFile.getFileNumber())) {
                    map.put(sdkFile.getStorageIdText(), sdkFile.getFileNumber());
                    return;
                }
                if (map.get(sdkFile.getStorageIdText()) == null) {
                    try {
                        // The key goes in before activatePluginInterface and is taken out again if
                        // activation throws. If the key is already present, no activation happens.
                        map.put(sdkFile.getStorageIdText(), sdkFile.getFileNumber());
                        addId(sdkFile.getFileNumber(), AddressingMode2.ProjectIdMode, type);
                    } catch (ModeException e) {
                        map.remove(sdkFile.getStorageIdText());
                    }
                }
                return;
            } else {
                // No entry for this storage id means there is nothing to undo.
                if (!map.containsKey(sdkFile.getStorageIdText())) {
                    return;
                }

                try {
                    String storageId = sdkFile.getStorageIdText();
                    if (storageId == null) {
                        return;
                    }
                    // The stored file number is read before the key is removed, so the sharing
                    // check below can use it.
                    long appId = (Long) map.get(storageId);
                    map.remove(sdkFile.getStorageIdText());
                    // Only unregister the project id once no other entry still uses it
                    if (!map.containsValue(appId)) {
                        try {
                            // A failed deactivation is ignored; the key is already gone, so later
                            // calls will not retry it.
                            removeId(sdkFile.getFileNumber(), AddressingMode2.ProjectIdMode, type);
                        } catch (ModeException e2) {
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

}
