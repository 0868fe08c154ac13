package com.telmerex.mobile.sdk.service;

import com.telmerex.mobile.sdk.hce.HceState;
import com.telmerex.mobile.sdk.hce.NfcAdapterState;
import com.telmerex.mobile.sdk.plugin.AddressingMode2;

import java.util.UUID;

/**
 * Callbacks from the HCE layer. Services are addressed by entityId together with an addressing
 * mode. Data callbacks carry a sessionId that onSessionEnd later reports.
 */
public interface HceEventListener {
    void onCardEvent(NfcAdapterState nfcAdapterState);

    void onCardError(HceState hceState);

    void activateService(long entityId, AddressingMode2 addressingMode);

    void deactivateService(long entityId, AddressingMode2 addressingMode);

    void suspendService(long entityId, AddressingMode2 addressingMode);

    void resumeService(long entityId, AddressingMode2 addressingMode);

    void sendData(long entityId, AddressingMode2 addressingMode, byte[] data, UUID sessionId);

    void confirmData(long entityId, AddressingMode2 addressingMode, UUID sessionId);

    void receiveData(long entityId, AddressingMode2 addressingMode, byte[] data, UUID sessionId);

    void onSessionEnd(UUID sessionId);
}
