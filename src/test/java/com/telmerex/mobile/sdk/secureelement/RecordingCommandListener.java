/*
 * Records each reader event that reaches this CommandListener as one line of text in a list the
 * caller owns, so a test can assert on event order and content. Every callback appends exactly one
 * string that starts with a fixed keyword. Session ids are written in hex, byte payloads with
 * Arrays.toString, and enum values by name. notifyVerify always answers true, so any check that
 * waits on that answer goes through.
 */
package com.telmerex.mobile.sdk.secureelement;

import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.InterfaceState;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.model.ReaderReport;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.ShtFilename;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Test helper: plays the SDK core's side of the reader events (SdkController through
 * EventDispatcher) and writes each event as a line of text into the given list.
 */
public class RecordingCommandListener implements CommandListener {
    /**
     * The list is shared with the test that created this listener. Entries are appended in call
     * order and never removed here.
     */
    private final List<String> events;

    public RecordingCommandListener(List<String> events) {
        this.events = events;
    }

    /**
     * Long.toHexString turns id 255 into "closed ff" followed by the source name. The addressing
     * mode is not recorded.
     */
    public void notifyClosed(long id, AddressingMode2 mode, PluginInterfaceSource src) { events.add("closed " + Long.toHexString(id) + " " + src.name()); }
    public void notifyOpened(long id, AddressingMode2 mode, PluginInterfaceSource src) { events.add("opened " + Long.toHexString(id) + " " + src.name()); }
    public void notifyError(PluginInterfaceSource src, InterfaceState state) { events.add("state " + src.name() + " " + state.name()); }
    /**
     * Only the source is kept; the report's content never reaches the list.
     */
    public void notifyReport(PluginInterfaceSource src, ReaderReport report) { events.add("report " + src.name()); }
    public void notifyCommand(UUID id, long session, AddressingMode2 mode, int seq, PluginInterfaceSource src) {
        // A session of 4096 is written as "1000", and the mode and sequence number follow in that
        // order.
        events.add("command " + id + " " + Long.toHexString(session) + " " + mode.name() + " " + seq + " " + src.name());
    }
    public void notifyMessage(SdkStatus2 status, UUID id, PluginInterfaceSource src) { events.add("message " + id + " " + src.name()); }
    public void notifyAck(UUID id, PluginInterfaceSource src) { events.add("ack " + id + " " + src.name()); }
    /**
     * All arguments are dropped, so two transfers cannot be told apart in the list.
     */
    public void notifyTransferStart(ShtFilename f, ShtFilename p, boolean primary, PluginInterfaceSource src, UUID id, long at, long size) { events.add("transfer start"); }
    public void notifyTransferEnd(ShtFilename f, ShtFilename p, boolean primary, PluginInterfaceSource src, UUID id, long at, long size) { events.add("transfer end"); }
    /**
     * Arrays.toString prints signed decimals, so {0x01, (byte) 0x9F} becomes "[1, -97]".
     */
    public void notifyDataIn(byte[] data, MessageMode mode, PluginInterfaceSource src, UUID id) { events.add("dataIn " + Arrays.toString(data) + " " + mode.name() + " " + src.name()); }
    public void notifyDataOut(MessageMode mode, PluginInterfaceSource src, UUID id) { events.add("dataOut " + mode.name() + " " + src.name()); }
    /**
     * Logs "verify" and then returns true for every input.
     */
    public boolean notifyVerify(byte[] data, PluginInterfaceSource src, ShtFilename file, UUID id) { events.add("verify"); return true; }
    /**
     * This result is logged under the word "password" with its raw bytes; the source and id are
     * dropped.
     */
    public void notifyResult(byte[] data, PluginInterfaceSource src, UUID id) { events.add("password " + Arrays.toString(data)); }
}
