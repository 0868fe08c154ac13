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
    public void notifyCard(long timestamp, AddressingMode keyMode, PluginInterfaceSource commSource) {

        if (this.callback != null) {
            this.callback.onInterfaceFileRead(timestamp, keyMode, commSource);
        }
    }

    /**
     * Card loss is delivered through onInterfaceFileWrite.
     */
    public void notifyCardLost(long timestamp, AddressingMode keyMode, PluginInterfaceSource commSource) {

        if (this.callback != null) {
            this.callback.onInterfaceFileWrite(timestamp, keyMode, commSource);
        }
    }

    public boolean transmit(long timestamp, AddressingMode keyMode, PluginInterfaceSource commSource) {

        return this.controller.transmit(timestamp, keyMode, commSource);
    }

    public boolean startReading(long timestamp, AddressingMode keyMode, PluginInterfaceSource commSource) {

        return this.controller.startReading(timestamp, keyMode, commSource);
    }

    public boolean startWriting(long timestamp, AddressingMode keyMode, PluginInterfaceSource commSource) {

        return this.controller.startWriting(timestamp, keyMode, commSource);
    }

    public boolean deliver(long timestamp, AddressingMode keyMode, PluginInterfaceSource commSource) {

        return this.controller.deliver(timestamp, keyMode, commSource);
    }

    public boolean confirm(long timestamp, AddressingMode keyMode, PluginInterfaceSource commSource) {

        return this.controller.confirm(timestamp, keyMode, commSource);
    }

    public void stop() {

        this.controller.stop();
    }

    public boolean setPacketSize(int size){
        return this.controller.setPacketSize(size);
    }

    public int getPacketSize(){
        return this.controller.getPacketSize();

    }


    public boolean setPowerLevel(String powerLevel) {
        return this.controller.setPowerLevel(powerLevel);
    }

    public String getPowerLevel() {
        return this.controller.getPowerLevel();
    }

    public boolean setMode(String mode){
        return this.controller.setMode(mode);
    }

    public String getMode(){
        return this.controller.getMode();
    }

    /**
     * True only when the transport was set up and its manager reports itself active or available.
     */
    public boolean isAvailable(PluginInterfaceSource commSource) {

        return this.controller.isTransportReady(commSource);
    }
}
