/*
 * Holds a credential's data bytes, a nonce, a numeric id and a name behind SecureData. Every array
 * is cloned on the way in and on the way out, so callers cannot change the stored bytes. One
 * constructor keeps the id and nonce with an empty name; the other keeps a name with id 0 and an
 * empty nonce.
 */
package com.telmerex.mobile.sdk.plugin2;

import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.model.SecureData;

/*
   Record holding data, a nonce and a plain name.
 */
public class PlainCredential implements SecureData {

    private byte[] data;
    private long id;
    private String name;
    private byte[] salt;

    public PlainCredential(long legacyTimestamp, byte[] legacyData, byte[] nonce) {
        id = legacyTimestamp;
        data = legacyData.clone();
        salt = nonce.clone();
        name = "";
    }

    public PlainCredential(String legacyName, byte[] legacyData) {
        id = 0;
        data = legacyData.clone();
        salt = new byte[0];
        name = legacyName;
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
        return name;
    }

    @Override
    public byte [] getHash(){
        // The hash is only the id turned into bytes by ByteUtils.longToBytes; if that throws, an
        // empty array comes back instead of an exception.
        try {
            return ByteUtils.longToBytes(id);
        } catch (Exception e){
            return new byte[0];
        }
    }
}
