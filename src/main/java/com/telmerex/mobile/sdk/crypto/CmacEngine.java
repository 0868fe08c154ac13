/*
 * Computes an AES CMAC tag with an optional starting chaining value. init derives two subkeys and
 * empties the buffer, and update feeds in bytes. finish takes the last block as it is or pads it,
 * masks it with a subkey and encrypts it. mac holds the running chaining value, and CmacState
 * buffers up to one unprocessed block, so init has to run before update or finish.
 */
package com.telmerex.mobile.sdk.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public final class CmacEngine {

    private static final int BLOCK_SIZE = 16;

    private Cipher cipher = null;
    private CmacState state = null;
    private byte[] mac = null;

    private void updateBlocks(byte[] input, final int len) {
        int overlap = BLOCK_SIZE - state.bufferOffset;
        int offset = 0;
        // The strict > keeps the last block in the buffer even when it is full, so finish can
        // treat it as the final block. For example, 32 bytes into an empty buffer: the first 16
        // are XORed into mac and encrypted, the loop stops because 32 > 32 is false, and the last
        // 16 stay buffered with bufferOffset 16.
        while (len > offset + overlap) {
            System.arraycopy(input, offset, state.buffer, state.bufferOffset, overlap);
            offset += overlap;
            state.bufferOffset = 0;

            // process current data
            mac = AesCrypto.xorBlocks(mac, state.buffer);
            try {
                mac = cipher.doFinal(mac);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }

            overlap = BLOCK_SIZE - state.bufferOffset;
        }
        System.arraycopy(input, offset, state.buffer, state.bufferOffset, len - offset);
        state.bufferOffset += len - offset;
    }

    private static byte[] newFilledBytes(final int size, final byte value) {
        byte[] x = new byte[size];
        for (int i = 0; i < size; i++) {
            x[i] = value;
        }
        return x;
    }

    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        state = new CmacState();

        if (params != null) {
            // getIV returns a copy, so XORing blocks into mac never alters the caller's IV.
            mac = ((IvParameterSpec) (params)).getIV();
        } else {
            mac = newFilledBytes(BLOCK_SIZE, (byte) 0x00);
        }
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmParameterException();
        } catch (NoSuchPaddingException e) {
            throw new InvalidAlgorithmParameterException();
        }

        cipher.init(Cipher.ENCRYPT_MODE, key);

        // generate (sub)keys
        state.bufferOffset = 0;
        // The first subkey starts as the encryption of a zero block; if the cipher throws a
        // checked error, it falls back to a zero block.
        Arrays.fill(state.subkey1, (byte) 0x00);
        try {
            state.subkey1 = cipher.doFinal(state.subkey1);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            state.subkey1 = newFilledBytes(BLOCK_SIZE, (byte) 0x00);
        }

        final int s = state.subkey1[0] & 0x80;
        // Shifts the 16 bytes left by one bit as a single number. Each byte takes the top bit of
        // the next byte as its new low bit, and byte 0's top bit is saved in s. If s was set, 0x87
        // is XORed into the last byte.
        for (int i = 0; i < BLOCK_SIZE - 1; i++) {
            state.subkey1[i] <<= 1;
            if ((state.subkey1[i + 1] & 0x80) == 0x80) {
                state.subkey1[i]++;
            }
        }
        state.subkey1[BLOCK_SIZE - 1] <<= 1;
        if (s > 0) {
            state.subkey1[BLOCK_SIZE - 1] ^= 0x87;
        }

        // The second subkey applies the same doubling to a copy of the first.
        state.subkey2 = Arrays.copyOf(state.subkey1, state.subkey1.length);

        final int s2 = state.subkey2[0] & 0x80;
        for (int i = 0; i < BLOCK_SIZE - 1; i++) {
            state.subkey2[i] <<= 1;
            if ((state.subkey2[i + 1] & 0x80) == 0x80) {
                state.subkey2[i]++;
            }
        }
        state.subkey2[BLOCK_SIZE - 1] <<= 1;
        if (s2 > 0) {
            state.subkey2[BLOCK_SIZE - 1] ^= 0x87;
        }
    }

    void update(byte[] data) {
        updateBlocks(data, data.length);
    }

    byte[] finish() {
        if (mac == null) {
            throw new IllegalStateException("CMAC not initialized");
        }

        // A full final block is XORed in as it is and masked with subkey1. A partial block,
        // including an empty message, gets 0x80 right after its data and zeros after that, then
        // subkey2. For example, with 5 buffered bytes, mac[0..4] take the data and mac[5] takes
        // 0x80.
        if (state.bufferOffset == BLOCK_SIZE) {
            // the final block is to be the complete block content
            mac = AesCrypto.xorBlocks(mac, state.buffer);
            mac = AesCrypto.xorBlocks(mac, state.subkey1);
        } else {
            // the final block is to be the padded buffer content
            int i;
            for (i = 0; i < state.bufferOffset; i++) {
                mac[i] ^= state.buffer[i];
            }
            mac[i] ^= 0x80; // padding
            mac = AesCrypto.xorBlocks(mac, state.subkey2);
        }

        try {
            mac = cipher.doFinal(mac);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Only the buffer offset is reset; mac keeps the tag, and the returned array is that same
        // array.
        state.bufferOffset = 0;
        return mac;
    }

}
