/*
 * Receives callbacks about NFC adapter and HCE state, about the lifecycle of services, and about
 * data moving through sessions. A service is addressed by its entity id together with its
 * addressing mode. Data callbacks carry a UUID naming their session, which onSessionEnd receives
 * alone.
 */
package com.telmerex.mobile.sdk.service;

import com.telmerex.mobile.sdk.hce.HceState;
import com.telmerex.mobile.sdk.hce.NfcAdapterState;
import com.telmerex.mobile.sdk.plugin.AddressingMode2;

import java.util.UUID;

public interface HceEventListener {
    void onNfcAdapterStateChanged(NfcAdapterState nfcAdapterState);

    void onHceStateChanged(HceState hceState);

    void onServiceAdded(long entityId, AddressingMode2 addressingMode);

    void onServiceEnabled(long entityId, AddressingMode2 addressingMode);

    void onServiceDisabled(long entityId, AddressingMode2 addressingMode);

    void onServiceRemoved(long entityId, AddressingMode2 addressingMode);

    /**
     * sendData, confirmData and receiveData share the session id, so an implementation can match a
     * confirmation or reply to the data it belongs to.
     */
    void sendData(long entityId, AddressingMode2 addressingMode, byte[] data, UUID sessionId);

    void confirmData(long entityId, AddressingMode2 addressingMode, UUID sessionId);

    void receiveData(long entityId, AddressingMode2 addressingMode, byte[] data, UUID sessionId);

    void onSessionEnd(UUID sessionId);
}
