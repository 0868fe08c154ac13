/*
 * Receives found-reader reports while scanning and connect, connect-failure and disconnect events.
 * The connection events name the reader by UUID and the RF interface used.
 */
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

import java.util.UUID;

/**
 * Events of readers found and connected to with the phone as BLE central.
 */
public interface ReaderEventListener extends TelmerexMobileSdkBaseEventListener {

    /**
     * addressingMode tells whether the reader addresses files by LC project id or by mobile app
     * id.
     */
    void readerConnectEvent(long timestamp, TelmerexMobileSdkFileAddressingMode addressingMode, int id, UUID readerUuid, RfInterface rfInterface);

    /**
     * The status carries both the failed operation and its reason.
     */
    void readerConnectFailedEvent(TelmerexMobileSdkStatus status, UUID readerUuid, RfInterface rfInterface);

    void readerDisconnectEvent(UUID readerUuid, RfInterface rfInterface);

    void readerReceivedReaderFoundReportEvent(ReaderFoundReport readerFoundReport);
}
