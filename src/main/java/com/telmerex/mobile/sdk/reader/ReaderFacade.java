/*
 * Relays calls in both directions: TransportController reports library state changes, channel
 * openings and channel closings through the three notify methods, and every other method passes
 * straight to TransportController and returns its result unchanged.
 */
package com.telmerex.mobile.sdk.reader;

import com.telmerex.mobile.sdk.plugin.AddressingMode;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;
import com.telmerex.mobile.sdk.plugintypes.PluginRequest;
import com.telmerex.mobile.sdk.pluginevent.PluginEventListener;

/**
 * Forwards transport events to the PluginEventListener and plugin requests to the
 * TransportController.
 */
public class ReaderFacade  {
    private PluginEventListener callback;
    /**
     * Never null-checked, so every pass-through method needs a non-null controller.
     */
    private TransportController controller;

    public ReaderFacade(PluginEventListener eventListener, TransportController controller) {
        this.callback = eventListener;

        this.controller = controller;
    }

    /**
     * With a null callback, events are dropped silently; the same holds for the other notify
     * methods.
     */
    public void notifyState(PluginInterfaceSource commSource, PluginRequest reportedState) {

        if (this.callback != null) {
            this.callback.onPluginRequest(commSource, reportedState);
        }
    }

    /**
     * Card arrival is delivered through onInterfaceFileRead.
     */
    public void notifyCard(long id, AddressingMode keyMode, PluginInterfaceSource commSource) {

        if (this.callback != null) {
            this.callback.onInterfaceFileRead(id, keyMode, commSource);
        }
    }

    /**
     * Card loss is delivered through onInterfaceFileWrite.
     */
    public void notifyCardLost(long id, AddressingMode keyMode, PluginInterfaceSource commSource) {

        if (this.callback != null) {
            this.callback.onInterfaceFileWrite(id, keyMode, commSource);
        }
    }

    /**
     * False for UNKNOWN, for a transport whose setup failed, or when the BLE query throws.
     */
    public boolean isServiceActive(long id, AddressingMode keyMode, PluginInterfaceSource commSource) {

        return this.controller.isServiceActive(id, keyMode, commSource);
    }

    /**
     * On BLE a BleAddServiceException is counted as success, so true does not always mean the
     * library agreed.
     */
    public boolean addService(long id, AddressingMode keyMode, PluginInterfaceSource commSource) {

        return this.controller.addService(id, keyMode, commSource);
    }

    public boolean startService(long id, AddressingMode keyMode, PluginInterfaceSource commSource) {

        return this.controller.startService(id, keyMode, commSource);
    }

    public boolean stopService(long id, AddressingMode keyMode, PluginInterfaceSource commSource) {

        return this.controller.stopService(id, keyMode, commSource);
    }

    /**
     * On BLE, a service start or stop exception also returns true.
     */
    public boolean removeService(long id, AddressingMode keyMode, PluginInterfaceSource commSource) {

        return this.controller.removeService(id, keyMode, commSource);
    }

    /**
     * Stops BLE, then HCE; their errors are swallowed, so failure is not reported.
     */
    public void stop() {

        this.controller.stop();
    }

    /**
     * False when the BLE manager throws, including before start has created it.
     */
    public boolean setRssi(int rssi){
        return this.controller.setRssi(rssi);
    }

    /**
     * Unlike setRssi, an exception from the BLE manager is not caught on this path.
     */
    public int getRssi(){
        return this.controller.getRssi();

    }


    /**
     * Strings the controller does not map to a power level return false.
     */
    public boolean setPowerLevel(String powerLevel) {
        return this.controller.setPowerLevel(powerLevel);
    }

    public String getPowerLevel() {
        return this.controller.getPowerLevel();
    }

    /**
     * Case-sensitive; success replaces the BLE manager with a new one.
     */
    public boolean setBleRole(String mode){
        return this.controller.setBleRole(mode);
    }

    /**
     * Returns "central", "peripheral" or "Unknown".
     */
    public String getBleRole(){
        return this.controller.getBleRole();
    }

    /**
     * True only when the transport was set up and its manager reports itself active or available.
     */
    public boolean isAvailable(PluginInterfaceSource commSource) {

        return this.controller.isTransportReady(commSource);
    }
}
