package com.telmerex.mobile.sdk.apdu;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.secureelement.CommandListener;
import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.InterfaceState;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.control.RfException;
import com.telmerex.mobile.sdk.model.ReaderReport;
import com.telmerex.mobile.sdk.model.SdkStatus2;

import java.util.Arrays;
import java.util.UUID;

/**
 * Class for handling the incoming protocol and command events from the BTLE and HCE interfaces.
 * 
 */
public class ReaderEventForwarder {
    private final CommandListener callback;
    private ReaderBridge delegate;

    /**
     * Constructor of the reader event forwarder.
     */
    public ReaderEventForwarder(CommandListener listener, ReaderBridge delegate) {
        this.callback = listener;
        this.delegate = delegate;
    }

    /**
     * Method to forward an interface state event.
     * @param src The originating interface.
     * @param event The type of this event.
     */
    public void onInterfaceState(PluginInterfaceSource src, InterfaceState event) {
        // Every forward method does nothing when no listener was given.
        if (this.callback != null) {
            // Interface state changes reach the listener through its error callback.
            this.callback.notifyError(src, event);
        }
    }

    /**
     * Method to forward a connection closed event.
     * @param sessionId The session ID of the closed connection.
     * @param addressingMode The addressing mode to be used by the session.
     * @param src The originating interface.
     */
    public void onDisconnected(long sessionId, AddressingMode2 addressingMode, PluginInterfaceSource src) {

        if (this.callback != null) {
            this.callback.notifyClosed(sessionId, addressingMode, src);
        }
    }

    /**
     * Method to forward a connection opened event.
     * @param sessionId The session ID of the opened connection.
     * @param addressingMode The addressing mode to be used by the session.
     * @param src The originating interface.
     */
    public void onConnected(long sessionId, AddressingMode2 addressingMode, PluginInterfaceSource src) {
        if (this.callback != null) {
            this.callback.notifyOpened(sessionId, addressingMode, src);
        }
    }

    /**
     * Method to forward received data to the consuming app.
     * @param status The status present in received data.
     * @param src The originating interface.
     * @param bleSessionId The session ID of this data transfer.
     */
    public void onError(SdkStatus2 status, PluginInterfaceSource src, UUID bleSessionId) {
        if (this.callback != null) {
            // The listener takes the session ID before the source, the reverse of this method's
            // parameter order.
            this.callback.notifyMessage(status, bleSessionId, src);
        }
    }

    /**
     * Method to forward a data transfer finished event.
     * @param src The originating interface.
     * @param bleSessionId The session ID of the completed data transfer.
     */
    public void onDeviceRemoved(PluginInterfaceSource src, UUID bleSessionId) {
        if (this.callback != null) {
            this.callback.notifyAck(bleSessionId, src);
        }
    }

    /**
     * Method to forward a reader report to the consuming app.
     * @param data The raw report data.
     * @param available Indicator whether the report data is present and to be parsed.
     * @param timestamp The timestamp of this report.
     * @param rssi The RSSI value of the reception.
     * @param txPowerLevel The transmit power level the reader advertised.
     * @param bleSessionId The session ID of this Ble session.
     * @param btDevice Bluetooth instance of the scanned reader for connecting with.
     * @param src The originating interface.
     */
    public void onDataReceived(byte[] data, boolean available, long timestamp, int rssi, int txPowerLevel, UUID bleSessionId, BluetoothDevice btDevice, PluginInterfaceSource src) {
        // Layout when available: byte 0 must be 0, followed by TLVs. Tag 0 holds one state byte (0
        // connectable, 1 sleep). Tag 1 holds 1 to 8 bytes of additional info. Example: 00 00 01 01
        // 01 02 AB CD gives SLEEP with info AB CD.
        Exception e;
        // A report without a device never reaches the listener.
        if (btDevice != null) {
            try {
                ReaderReport.ConnectionState state = ReaderReport.ConnectionState.CONNECTABLE;
                // Without report data the reader counts as connectable, with empty additional
                // info.
                byte[] additionalInfo = new byte[0];
                if (available) {
                    // Every failed check below throws into the catch, which drops the report. This
                    // includes an empty array, a missing tag and a truncated TLV.
                    if (data[0] != 0) {
                        throw new Exception();
                    }
                    TlvParser tlvs = new TlvParser();
                    // The leading status byte is stripped so parsing starts at the first tag.
                    tlvs.setData(Arrays.copyOfRange(data, 1, data.length));
                    // findTlv rescans from the start, so tags 0 and 1 may appear in either order.
                    Tlv answer = tlvs.findTlv(0);
                    if (answer.getLength() != 1) {
                        throw new Exception();
                    }
                    byte[] state_data = answer.getValue();
                    switch (state_data[0]) {
                        case 0:
                            state = ReaderReport.ConnectionState.CONNECTABLE;
                            break;
                        case 1:
                            state = ReaderReport.ConnectionState.SLEEP;
                            break;
                        default:
                            throw new Exception();
                    }
                    answer = tlvs.findTlv(1);
                    // An empty tag 1, or one longer than 8 bytes, rejects the whole report.
                    if (answer.getLength() > 8 || answer.getLength() < 1) {
                        throw new Exception();
                    }
                    additionalInfo = answer.getValue();
                }
                ReaderReport report = new ReaderReport(state, additionalInfo, rssi, txPowerLevel, timestamp, bleSessionId, btDevice);
                if (this.callback != null) {
                    this.callback.notifyReport(src, report);
                }
                return;
            } catch (Exception e2) {
                // Malformed reports are dropped silently
                e = e2;
                return;
            }
        } else {
            try {
                throw new Exception();
            } catch (Exception e3) {
                e = e3;
                return;
            }
        }
    }

    /**
     * Method to add the service on the HCE interface; BLE needs no adding.
     * @param sessionId digit session id of connection.
     * @param addressingMode The addressing mode to be used.
     * @param src The originating plugin interface to activate.
     */
    public boolean addService(long sessionId, AddressingMode2 addressingMode, PluginInterfaceSource src) throws RfException {
        // Activation goes straight to the bridge. Any RfException it raises is passed on
        // unchanged.
        return delegate.addService(sessionId, addressingMode, src);
    }

    /**
     * Method to enable the service on the HCE or Ble interface.
     * @param sessionId digit session id of connection.
     * @param addressingMode The addressing mode to be used.
     * @param src The originating plugin interface to activate.
     */
    public boolean enableService(long sessionId, AddressingMode2 addressingMode, PluginInterfaceSource src) throws RfException {
        return delegate.enableService(sessionId, addressingMode, src);
    }

    /**
     * Method to disable the service on the HCE interface.
     * @param sessionId digit session id of connection.
     * @param addressingMode The addressing mode to be used.
     * @param src The originating plugin interface to deactivate.
     */
    public boolean disableService(long sessionId, AddressingMode2 addressingMode, PluginInterfaceSource src) {
        return delegate.disableService(sessionId, addressingMode, src);
    }

    /**
     * Method to remove the service from the Ble or HCE interface.
     * @param sessionId digit session id of connection.
     * @param addressingMode The addressing mode to be used.
     * @param src The originating plugin interface to deactivate.
     */
    public boolean removeService(long sessionId, AddressingMode2 addressingMode, PluginInterfaceSource src) {
        return delegate.removeService(sessionId, addressingMode, src);
    }

    /**
     * Method for deactivating all protocol layers.
     */
    public void reset() {
        delegate.stopInterfaces();
    }

    public boolean isReady() {
        return delegate.isBleEnabled();
    }

    public boolean isInterfaceReady(PluginInterfaceSource plugin) {
        return delegate.isInterfaceEnabled(plugin);
    }

    public boolean connectReader(ReaderReport report, int timeoutMillis) {
        return delegate.connectBle(report, timeoutMillis);
    }
}
