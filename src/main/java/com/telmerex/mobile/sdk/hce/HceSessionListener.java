/*
 * Declares the callbacks through which session events reach a client. They cover NFC adapter and
 * HCE state changes, session open, close, enable and disable, and data transfer. Each session
 * callback names the session by id and addressing mode, and the three data callbacks also carry a
 * request UUID.
 */
package com.telmerex.mobile.sdk.hce;

import com.telmerex.mobile.sdk.channel.LibTypes;

import java.util.UUID;

public interface HceSessionListener {

    void onNfcAdapterStateChanged(NfcAdapterState adapterState);

    void onHceStateChanged(HceState hceState);

    void onSessionOpened(long sessionId, LibTypes.AddressingMode mode);

    void onSessionClosed(long sessionId, LibTypes.AddressingMode mode);

    void onSessionEnabled(long sessionId, LibTypes.AddressingMode mode);

    void onSessionDisabled(long sessionId, LibTypes.AddressingMode mode);

    void onDataReceived(long sessionId, LibTypes.AddressingMode mode, byte[] data, UUID requestId);

    void onRequestSent(long sessionId, LibTypes.AddressingMode mode, UUID requestId);

    void onDataSent(long sessionId, LibTypes.AddressingMode mode, byte[] data, UUID requestId);
}
