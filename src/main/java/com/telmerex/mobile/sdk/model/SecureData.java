package com.telmerex.mobile.sdk.model;

/**
 * Holds a secret with its nonce, timestamp, label and hash. setData is the only mutator this
 * interface declares.
 */
public interface SecureData {

    /**
     * Sets this object's data.
     *
     * @param data The data to be set.
     */
    void setData(byte[] data);

    /**
     * Returns this object's secret.
     *
     * @return The secret.
     */
    byte[] getSecret();

    /**
     * Returns this object's nonce.
     *
     * @return The nonce.
     */
    byte[] getNonce();

    /**
     * Returns this object's timestamp.
     *
     * @return The timestamp.
     */
    long getTimestamp();

    /**
     * Returns this object's label.
     *
     * @return The label.
     */
    String getLabel();

    /**
     * Returns this object's hash.
     *
     * @return The hash.
     */
    byte[] getHash();

}
