package com.telmerex.mobile.sdk.channel;

import com.telmerex.mobile.sdk.model.KeystoreUsage;
import com.telmerex.mobile.sdk.model.SecureData;
import com.telmerex.mobile.sdk.model.SecurityCategory2;

/**
 * Session with a card.
 */
@SuppressWarnings("UnusedDeclaration")
public interface CardSession
{
    // ---------------------------------------------------------------------------------------------
    /**
     * @return Card infos passed to {@link #connect(SecurityCategory2, KeystoreUsage)}
     */
    SecurityCategory2 getCardInfo();

    // ---------------------------------------------------------------------------------------------
    /**
     * Establish a connection to a card.
     */
    void connect(final SecurityCategory2 securityCategory2, final KeystoreUsage keystoreUsage)
            throws SdkException2;

    /**
     * Send a command to the card.
     *
     * @param cla The CLA attribute.
     * @param command The command data.
     * @return The response from the card.
     * @throws SdkException2 Thrown in case of any error.
     */
    byte[] transmit(int cla, byte[] command) throws SdkException2;

    /**
     * Send a store-command to the card.
     *
     * @param clas The CLA attribute.
     * @param ins The INS bytes.
     * @param fileIdOrName The file ID or the file name.
     * @throws SdkException2 Thrown in case of any error.
     */
    void store(int clas, byte[] ins, byte[] fileIdOrName) throws SdkException2;

    /**
     * Exchange data with the card.
     *
     * @param clas The CLA attribute.
     * @param ins The INS bytes that shall be used when exchanging data.
     * @param data Data to be transmitted to the card.
     * @return Data received from the card.
     * @throws SdkException2 Thrown in case of any error.
     */
    byte[] exchange(int clas, byte[] ins, byte[] data) throws SdkException2;

    /**
     * Send an update command to the card.
     *
     * @param clas The CLA attribute.
     * @param ins The INS value.
     * @param fileIdOrName The file identifier
     * @param data The data to write.
     * @throws SdkException2 Thrown in case of any error.
     */
    void update(final int clas, final byte[] ins, final byte[] fileIdOrName, final byte[] data)
            throws SdkException2;

    /**
     * Write the given data to the card.
     * @param clas The CLA attribute.
     * @param secureData Data to write.
     * @throws SdkException2 thrown in case of any error
     */
    void writeFile(final int clas, final SecureData secureData) throws SdkException2;

    /**
     * Read data from the card.
     * @param clas The CLA attribute.
     * @param secureData Data to read into.
     * @throws SdkException2 thrown in case of any error
     */
    void readFile(final int clas, final SecureData secureData) throws SdkException2;

    /**
     * @return True if the card is expected to secure the communication.
     */
    boolean isSecured();

    /**
     * @return True if the connection is open.
     */
    boolean isOpen();

    /**
     * Returns the byte array corresponding to the session key.
     */
    byte[] getSessionKey();

    /**
     * Returns the byte array corresponding to the card response.
     */
    byte[] getAnswer() throws SdkException2;

    /**
     * Wraps the given command.
     * @param signAndPad The command to wrap.
     * @return The wrapped or raw command ready to be sent to the card.
     * @throws SdkException2 Thrown in case of any error.
     */
    byte[] wrap(final byte[] signAndPad) throws SdkException2;
}
