/*
 * Declares the operations of a key-backed secure channel: status checks, nonce and identifier
 * access, key import, storage and wrapping addressed by integer key id, and encryption,
 * decryption, processing and transmission of data, with the fallible operations declaring
 * SecureChannelException.
 */
package com.telmerex.mobile.sdk.provider;

import com.telmerex.mobile.sdk.model.KeystoreUsage;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.SecurityCategory2;

public interface SecureChannel {
    boolean isHardwareBacked();

    boolean isReady();

    byte[] generateNonce() throws SecureChannelException;

    byte[] getIdentifier();

    byte[] process(byte[] data) throws SecureChannelException;

    /**
     * encrypt and decrypt return nothing, so any result goes through the given SecureData.
     */
    void encrypt(int keyId, SecureData secureData) throws SecureChannelException;

    void decrypt(int keyId, SecureData secureData) throws SecureChannelException;

    void importKey(int keyId, byte[] encrypted, byte[] iv, byte[] maskedKey) throws SecureChannelException;

    void init(SecurityCategory2 securityCategory, KeystoreUsage keystoreUsage) throws SecureChannelException;

    void store(int keyID, byte[] encrypted, byte[] padding) throws SecureChannelException;

    byte[] wrapKey(int keyID, byte[] encrypted, byte[] key) throws SecureChannelException;

    byte[] transmit(int keyID, byte[] challenge) throws SecureChannelException;
}
