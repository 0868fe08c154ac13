/*
 * Callback contract for a reader channel: state changes per source, opening and closing a channel
 * for a numeric id under an addressing mode, an access check, data sent and received within a
 * session UUID, and session removal.
 */
package com.telmerex.mobile.sdk.channel;

import java.util.UUID;

public interface ReaderChannel {

    void notifyState(LibTypes.LibSource source, LibTypes.LibState state);

    void openChannel(LibTypes.LibSource source, long id, LibTypes.AddressingMode mode);

    void closeChannel(LibTypes.LibSource source, long id, LibTypes.AddressingMode mode);

    /**
     * Unlike the other callbacks, this one returns a result, a yes or no on access for the given
     * session.
     */
    boolean checkAccess(LibTypes.LibSource source, long id, LibTypes.AddressingMode mode, UUID sessionId);

    void sendData(LibTypes.LibSource source, long id, LibTypes.AddressingMode mode, byte[] data, UUID sessionId);

    void receiveData(LibTypes.LibSource source, long id, LibTypes.AddressingMode mode, byte[] data, UUID sessionId);

    void removeSession(LibTypes.LibSource source, UUID sessionId);
}
