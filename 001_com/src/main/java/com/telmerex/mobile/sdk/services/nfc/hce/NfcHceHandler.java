/*
 * Answers NFC reader commands as an emulated card by relaying them to NfcHceExchange, which it
 * binds to and starts on creation. Once connected it registers its own APDU callback, so replies
 * sent through the exchange come back to onApduBytes and reach the reader with a 9000 status
 * appended. A SELECT (instruction 0xA4) records a session id and key slot and starts a new request
 * id; later 0xC2 commands have their payload forwarded under that session and request id, with the
 * reply sent asynchronously. While not bound, each command gets the 6F00 status.
 */
package com.telmerex.mobile.sdk.services.nfc.hce;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.telmerex.mobile.sdk.hce.HceApduHandlerCallback;
import com.telmerex.mobile.sdk.hce.HceLibExchangeService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Host card emulation service forwarding command APDUs to {@link NfcHceExchange}.
 */
public class NfcHceHandler extends HostApduService {

    private HceLibExchangeService exchangeService;
    private boolean bound = false;

    private long sessionId = 0;
    private UUID requestId;
    private byte keySlot = 0;

    /**
     * Returned as clones, so a caller changing a returned array leaves these shared constants
     * intact.
     */
    private static final byte[] successStatus = {
            (byte)0x90, (byte)0x00
    };

    private static final byte[] errorStatus = {
            (byte)0x6F, (byte)0x00
    };

    private HceApduHandlerCallback responseListener =
            new HceApduHandlerCallback.HceApduHandlerStub() {

        /**
         * Ignores APDU responses in string format.
         *
         * @param data response text
         * @throws RemoteException connection could not be established
         */
        @Override
        public void onApduString(String data) throws RemoteException {

        }

        /**
         * Send APDU response in byte array format.
         *
         * @param data byte array to send this data
         * @throws RemoteException connection could not be established
         */
        @Override
        public void onApduBytes(byte[] data) throws RemoteException {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                buffer.write(data);
                buffer.write(successStatus);

                sendResponseApdu(buffer.toByteArray());
            } catch (IOException e) {
                return;
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            exchangeService = HceLibExchangeService.HceLibExchangeServiceStub.asInterface(iBinder);
            bound = true;

            try {
                // If registration fails the service still counts as bound, but replies from the
                // exchange do not come back to onApduBytes.
                exchangeService.registerApduHandler(responseListener);
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            exchangeService = null;
            bound = false;
        }
    };

    public NfcHceHandler() {
        super();
    }

    @Override
    public void onCreate() {
        Intent startServiceIntent = new Intent(this, NfcHceExchange.class);

        getApplicationContext().bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        startService(startServiceIntent);
    }

    @Override
    public void onDestroy() {
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        if (!bound) {
            return errorStatus.clone();
        }

        if (apdu.length < 3) {
            // Null means no immediate response; HostApduService then expects a later
            // sendResponseApdu call.
            return null;
        }

        byte ins = (byte) (apdu[1] & 0xff);

        // SELECT: read the session header and forward the command
        if (ins == (byte)0xA4) {
            // 21 bytes ensure the header copied from offset 5 holds the 16 bytes
            // parseSessionHeader requires.
            if (apdu.length < 21) {
                return errorStatus.clone();
            }
            byte[] sessionHeader = Arrays.copyOfRange(apdu, 5, apdu.length);

            parseSessionHeader(sessionHeader);

            // Each SELECT starts a new request id; every 0xC2 frame after it reuses this value
            // until the next SELECT.
            requestId = UUID.randomUUID();

            try {
                exchangeService.sendFrame(sessionId, keySlot, apdu);
            } catch (RemoteException e) {
                // The frame did not reach the exchange, so the reader must not proceed.
                return errorStatus.clone();
            }

            return successStatus.clone();
        }

        // Process a regular frame
        if (ins == (byte)0xC2) {
            byte[] frame = extractPayload(apdu);

            if (frame.length == 0) {
                return null;
            }

            if (requestId == null) {
                // No SELECT has started a request yet.
                return errorStatus.clone();
            }

            try {
                exchangeService.sendWithText(sessionId, keySlot, requestId.toString(), frame);
            } catch (RemoteException e) {
                return errorStatus.clone();
            }

            // The reply arrives later through the exchange's sendApdu and then onApduBytes.
            return null;
        }

        return null;
    }

    @Override
    public void onDeactivated(int i) {
        if (exchangeService == null) {
            return;
        }
        try {
            // The platform's deactivation reason is forwarded through setOption, which the
            // exchange hands to its command handler as an error.
            exchangeService.setOption(i);
        } catch (RemoteException e) {
            // do nothing when remote exception occured
        }
    }

    private boolean parseSessionHeader(byte[] header) {
        if (header.length < 16) {
            return false;
        }

        // Header offsets 7 to 11 are command offsets 12 to 16, since the header starts at command
        // offset 5.
        byte[] sidBytes = new byte[] {
                header[7], header[8], header[9], header[10]
        };
        byte slot = header[11];

        long sid = 0;
        // Builds a big-endian unsigned 32-bit value: bytes 00 00 01 02 give 258, and masking with
        // 0xff keeps bytes such as 0xFF from sign-extending into a negative id.
        for (int i = 0; i < 4; i++) {
            sid = (sid << 8) | (sidBytes[i] & 0xff);
        }

        sessionId = sid;
        keySlot = slot;
        return true;
    }

    private byte[] extractPayload(byte[] frame) {
        byte[] payload = new byte[0];
        if (frame.length > 4) {
            int cls = frame[2] & 0xff;
            int ins = frame[3] & 0xff;
            int lc = frame[4] & 0xff;
            int le = frame[frame.length - 1] & 0xff;

            // Bytes 2 and 3 must be zero, byte 4 gives the payload length, the last byte must be
            // zero and the payload must fit. Example: 80 C2 00 00 03 AA BB CC 00 has lc 3 and
            // 5+3=8 ≤ 9, giving AA BB CC; any failed check leaves the empty array.
            if (cls == 0x00 && ins == 0x00 && lc > 0 && le == 0x00 && 5 + lc <= frame.length) {
                payload = Arrays.copyOfRange(frame, 5, 5 + lc);
            }
        }

        return payload;
    }
}
