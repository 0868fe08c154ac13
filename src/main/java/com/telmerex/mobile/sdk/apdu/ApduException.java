package com.telmerex.mobile.sdk.apdu;

/**
 * Class for converting exceptions into APDU status and error code
 * 
 */
public class ApduException extends Exception {
    private byte code;
    private byte[] data;
    /**
     * -1 (0xFF) marks an exception built without a status. For it, CommandHandler builds a
     * three-byte reply from the code instead of returning data.
     */
    private byte status = -1;

    /**
     * Constructor of the APDU Exception.
     * @param code The code for the APDU exception.
     */
    public ApduException(byte code) {
        this.code = code;
        this.data = new byte[0];
    }

    /**
     * Constructor of the APDU Exception.
     * @param status The status for the APDU exception.
     * @param code The code for the APDU exception.
     * @param data The data for the APDU exception.
     */
    public ApduException(byte status, byte code, byte[] data) {
        this.status = status;
        this.code = code;
        // The data is copied here and again in getData, so the caller's array never shares changes
        // with the stored one.
        this.data = data.clone();
    }

    /**
     * Constructor of the APDU Exception.
     * @param code The code for the APDU exception.
     * @param cause The cause for the APDU exception.
     */
    public ApduException(byte code, Throwable cause) {
        super(cause);
        this.code = code;
        this.data = new byte[0];
    }

    /**
     * Getter method for the status variable.
     * @return The status.
     */
    public byte getStatus() {
        return this.status;
    }

    /**
     * Getter method for the code variable.
     * @return The code.
     */
    public byte getCode() {
        return this.code;
    }

    /**
     * Getter method for the data variable.
     * @return The data.
     */
    public byte[] getData() {
        return this.data.clone();
    }
}
