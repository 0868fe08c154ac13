/*
 * Receives the plugin's CommandListener callbacks and converts each plugin enum into its SDK
 * counterpart through the private to* helpers: interface source, message mode, addressing mode and
 * interface state. It then calls the matching method on the single Callback given at construction.
 * Besides that sink no state is kept, and each event is handled synchronously on the calling
 * thread. Open and close events also release the sink's lock after notifying. Transfer events
 * first look up the primary file through the sink and are dropped when that lookup throws
 * CoreException. notifyVerify is the only event whose outcome is returned to the plugin, as a
 * boolean.
 */
package com.telmerex.mobile.sdk.bridge;

import com.telmerex.mobile.sdk.config.InterfaceState;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.device.AuthKey;
import com.telmerex.mobile.sdk.device.DeviceStatus;
import com.telmerex.mobile.sdk.device.AddressingMode2;
import com.telmerex.mobile.sdk.device.TransportType;
import com.telmerex.mobile.sdk.secureelement.CommandListener;
import com.telmerex.mobile.sdk.model2.FileName;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.model2.SubFile;
import com.telmerex.mobile.sdk.model.ReaderReport;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.ShtFilename;

import java.util.UUID;

/**
 * Converts plugin-level events and enums into the SDK callback types, then forwards them to the
 * sink.
 */
public class EventDispatcher implements CommandListener {
    /**
     * The only state, and every event goes to it. A null sink is not checked here and fails with
     * NullPointerException at the first event.
     */
    private Callback sink;

    public EventDispatcher(Callback s) {
        this.sink = s;
    }

    /**
     * Every notify method converts its source here first. Example: BLE_CENTRAL becomes
     * TransportType.BLE_CENTRAL, while a source with no case becomes UNKNOWN and is forwarded as
     * such.
     */
    private TransportType toTransportType(com.telmerex.mobile.sdk.config.PluginInterfaceSource mode) {
        // Values with no case map to UNKNOWN; a null argument throws NullPointerException at the
        // switch.
        switch(mode) {
            case BLE_PERIPHERAL:
                return TransportType.BLE_PERIPHERAL;
            case BLE_CENTRAL:
                return TransportType.BLE_CENTRAL;
            case HCE:
                return TransportType.HCE;
        }
        
        return TransportType.UNKNOWN;
    }

    /**
     * Only PLAIN and ENCRYPTED_MACED_FILE_KEYS have SDK counterparts, so any other message mode
     * reaches the sink as AuthKey.UNKNOWN. A null mode throws NullPointerException at the switch.
     */
    private AuthKey toKeyMode(MessageMode mode) {
        switch(mode) {
            case PLAIN:
                return AuthKey.PLAIN;
            case ENCRYPTED_MACED_FILE_KEYS:
                return AuthKey.ENCRYPTED_MACED_FILE_KEYS;
        }
        
        return AuthKey.UNKNOWN;
    }

    /**
     * Maps from the config package's AddressingMode2 to the device package's enum of the same
     * name.
     */
    private AddressingMode2 toIdMode(com.telmerex.mobile.sdk.config.AddressingMode2 idMode) {
        switch(idMode) {
            case ProjectIdMode:
                return AddressingMode2.ProjectIdMode;
            default:
                break;
        }

        // Every mode except ProjectIdMode is reported as MobileAppIdMode.
        return AddressingMode2.MobileAppIdMode;
    }

    /**
     * A state with no case falls through to UNKNOWN. Unlike OTHER, UNKNOWN is not filtered by
     * notifyError, so it reaches the sink.
     */
    private DeviceStatus toDeviceStatus(InterfaceState state) {
        switch(state) {
            case InterfaceStateErrorGeneral:
                return DeviceStatus.OTHER;

            case InterfaceStateErrorNotSupported:
                return DeviceStatus.NOT_SUPPORTED;

            case InterfaceStateErrorNotActivated:
                return DeviceStatus.NOT_HW_ENABLED;

            case InterfaceStateInitDone:
                return DeviceStatus.HW_ENABLED;

            case InterfaceStateEnabled:
                return DeviceStatus.ACTIVATED;

            case InterfaceStateDisabled:
                return DeviceStatus.DEACTIVATED;

            // Connected, disconnected and general error all map to OTHER, which notifyError drops.
            case InterfaceStateConnected:
                return DeviceStatus.OTHER;

            case InterfaceStateDisconnected:
                return DeviceStatus.OTHER;
        }

        return DeviceStatus.UNKNOWN;
    }

    @Override
    public void notifyClosed(long sessionId, com.telmerex.mobile.sdk.config.AddressingMode2 idMode, com.telmerex.mobile.sdk.config.PluginInterfaceSource src) {
        AddressingMode2 theirIdMode = toIdMode(idMode);
        TransportType transport = toTransportType(src);

        // If notifyDeactivated throws, the exception propagates and the releaseLock call below is
        // not reached.
        sink.notifyDeactivated(sessionId, theirIdMode, transport);

        // Flushed after each open and close event.
        sink.releaseLock();
    }

    @Override
    public void notifyOpened(long sessionId, com.telmerex.mobile.sdk.config.AddressingMode2 idMode, com.telmerex.mobile.sdk.config.PluginInterfaceSource src) {
        AddressingMode2 theirIdMode = toIdMode(idMode);
        TransportType transport = toTransportType(src);

        // As in notifyClosed, releaseLock runs only when notifyActivated returns normally.
        sink.notifyActivated(sessionId, theirIdMode, transport);

        sink.releaseLock();
    }

    @Override
    public void notifyError(com.telmerex.mobile.sdk.config.PluginInterfaceSource src, InterfaceState state) {
        TransportType transport = toTransportType(src);
        // Example: InterfaceStateErrorNotActivated on HCE reaches the sink as (HCE,
        // NOT_HW_ENABLED). InterfaceStateConnected maps to OTHER and returns below without a
        // callback.
        DeviceStatus deviceStatus = toDeviceStatus(state);

        // OTHER states never reach onStatus, only the specific hardware states do.
        if (deviceStatus == DeviceStatus.OTHER)
            return;

        sink.notifyInterfaceEvent(transport, deviceStatus);
    }

    @Override
    public void notifyReport(com.telmerex.mobile.sdk.config.PluginInterfaceSource src, ReaderReport report) {
        TransportType transport = toTransportType(src);

        // The report object is passed on as received; only the source is converted.
        sink.notifyReaderFound(transport, report);
    }

    @Override
    public void notifyCommand(UUID readerId, long sessionId, com.telmerex.mobile.sdk.config.AddressingMode2 idMode, int cmd, com.telmerex.mobile.sdk.config.PluginInterfaceSource src) {
        // The addressing mode selects which sink method is called but is not itself forwarded.
        // readerId, sessionId and cmd are passed through untouched, and a null idMode throws
        // NullPointerException at the switch.
        TransportType transport = toTransportType(src);

        // Only ProjectIdMode and MobileAppIdMode are dispatched; any other mode produces no
        // callback.
        switch(idMode) {
        case ProjectIdMode:
            sink.notifyReaderConnectProject(readerId, sessionId, cmd, transport);
            break;

        case MobileAppIdMode:
            sink.notifyReaderConnect(readerId, sessionId, cmd, transport);
            break;
        }
    }

    @Override
    public void notifyMessage(SdkStatus2 status, UUID readerId, com.telmerex.mobile.sdk.config.PluginInterfaceSource src) {
        TransportType transport = toTransportType(src);

        // Every message event goes to notifyReaderConnectFailed with its status and reader id,
        // whatever the status value.
        sink.notifyReaderConnectFailed(status, readerId, transport);
    }

    @Override
    public void notifyAck(UUID readerId, com.telmerex.mobile.sdk.config.PluginInterfaceSource src) {
        TransportType transport = toTransportType(src);

        // Only the reader id and the converted transport reach the sink.
        sink.notifyReaderDisconnect(readerId, transport);
    }

    @Override
    public void notifyTransferStart(ShtFilename logicalFile, ShtFilename primaryFile, boolean isPrimaryFile,
            PluginInterfaceSource src, UUID readerId, long current, long size) {
        // Only CoreException is caught, so a RuntimeException propagates to the plugin, such as
        // the NullPointerException a null source causes in toTransportType.
        try {
            // The primary file is resolved first; if the lookup throws, the whole event is
            // dropped.
            SdkFile primary = sink.getFileByFilename(primaryFile);
            TransportType transport = toTransportType(src);

            // current and size are forwarded unchanged in both the primary and the sub-file case.
            if (isPrimaryFile) {
                sink.notifyReaderReadFile(primary, transport, current, size);
            } else {
                // A sub-file transfer is reported with a name built from the logical file's
                // project and file ids, together with its primary file.
                FileName ln = new FileName(logicalFile.getProjectId(), logicalFile.getFileId());
                SubFile sub = new SubFile(ln);
                // The SubFile carries only the logical file's name, and the primary file object
                // comes from the lookup above.
                sink.notifyReaderReadSubFile(sub, primary, transport, current, size);
            }
        } catch(CoreException e) {
            // ignore...
        }
    }

    @Override
    public void notifyTransferEnd(ShtFilename logicalFile, ShtFilename primaryFile, boolean isPrimaryFile,
            PluginInterfaceSource src, UUID readerId, long current, long size) {
        try {
            // A failed lookup drops the end event, just as it drops the start event.
            SdkFile primary = sink.getFileByFilename(primaryFile);
            TransportType transport = toTransportType(src);

            if (isPrimaryFile) {
                // End events go to the sink's write-file methods, while start events go to its
                // read-file methods, for sub-files as well.
                sink.notifyReaderWriteFile(primary, transport, current, size);
            } else {
                FileName ln = new FileName(logicalFile.getProjectId(), logicalFile.getFileId());
                SubFile sub = new SubFile(ln);
                sink.notifyReaderWriteSubFile(sub, primary, transport, current, size);
            }
        } catch (CoreException e) {
            // ignore...
        }
    }

    @Override
    public void notifyDataIn(byte[] data, MessageMode mode, PluginInterfaceSource src, UUID readerId) {
        AuthKey keyMode = toKeyMode(mode);
        TransportType transport = toTransportType(src);

        // The data array is passed by reference, not copied, so the sink sees the same bytes the
        // plugin holds.
        sink.notifyMessage(data, keyMode, transport);
    }

    @Override
    public void notifyDataOut(MessageMode mode, PluginInterfaceSource src, UUID readerId) {
        AuthKey keyMode = toKeyMode(mode);
        TransportType transport = toTransportType(src);

        // Only the converted key mode and the transport reach notifyReaderLcMessagePolling.
        sink.notifyReaderLcMessagePolling(keyMode, transport);
    }

    @Override
    public void notifyResult(byte[] data, PluginInterfaceSource src, UUID readerId) {
        TransportType transport = toTransportType(src);

        // The received bytes are handed to notifyReaderPasswordRequest unchanged.
        sink.notifyReaderPasswordRequest(data, transport);
    }

    @Override
    public boolean notifyVerify(byte[] data, PluginInterfaceSource src, ShtFilename file, UUID readerId) {
        // Any exception thrown while handling the event becomes a false result.
        try {
            // The ShtFilename is rebuilt as an SDK FileName from its project and file ids before
            // anything is stored, so a failure here stores nothing.
            FileName theirFileName = new FileName(file.getProjectId(), file.getFileId());
            TransportType transport = toTransportType(src);
            sink.storeLcMessageFromReader(data, transport, theirFileName);
            // Called only after storeLcMessageFromReader has returned without throwing.
            sink.notifyReaderAddedLcMessage(transport);
        } catch(Exception e) {
            // If notifyReaderAddedLcMessage throws after a successful store, the result is still
            // false although the message has been stored.
            return false;
        }

        return true;
    }
}
