/*
 * Holds a stored file record behind SecureData: data bytes, a nonce, a numeric id, and a primary
 * and a secondary ShtFilename. Arrays are cloned in and out, while the two names are kept by
 * reference. The five-argument constructor takes a nonce and the four-argument one leaves it
 * empty.
 */
package com.telmerex.mobile.sdk.plugin2;

import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.model.FileNameException;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.ShtFilename;

/**
 * Stored record holding data, a nonce and the two file names it belongs to.
 */
public class SecureCredential implements SecureData {

    private byte[] data;
    private long id;
    private ShtFilename primary;
    private ShtFilename secondary;
    private byte[] salt;

    public SecureCredential(long reserved, byte[] info, ShtFilename ns, ShtFilename name, byte[] legacyNonce) {
        id = reserved;
        data = info.clone();
        primary = ns;
        secondary = name;
        salt = legacyNonce.clone();
    }

    public SecureCredential(long l, ShtFilename container, ShtFilename sequence, byte[] objects) {
        id = l;
        data = objects.clone();
        primary = container;
        secondary = sequence;
        salt = new byte[0];
    }

    public ShtFilename getSecondary() {
        return secondary;
    }

    @Override
    public void setData(byte[] obj) {
        data = obj.clone();
    }

    @Override
    public byte[] getSecret() {
        return data.clone();
    }

    @Override
    public byte[] getNonce() {
        return salt.clone();
    }

    @Override
    public long getTimestamp() {
        return id;
    }

    @Override
    public String getLabel() {
        // The label is the primary name's filename, or an empty string if reading it throws
        // FileNameException.
        try {
            return primary.getFilename();
        } catch (FileNameException e) {
            return "";
        }
    }

    @Override
    public byte[] getHash() {

        try {
            byte[] reservedBytes = ByteUtils.longToBytes(id);
            byte[] containerBytes = primary.toBytes();
            byte[] sequenceBytes = secondary.toBytes();

            byte[] returnBytes = new byte[reservedBytes.length + containerBytes.length + sequenceBytes.length];

            System.arraycopy(reservedBytes, 0, returnBytes, 0, reservedBytes.length);
            System.arraycopy(containerBytes, 0, returnBytes, reservedBytes.length, containerBytes.length);
            System.arraycopy(sequenceBytes, 0, returnBytes, reservedBytes.length+containerBytes.length, sequenceBytes.length);

            return returnBytes;
        } catch (Exception e){
            return new byte[0];
        }
    }
}
