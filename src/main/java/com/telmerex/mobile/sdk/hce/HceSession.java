/*
 * Holds one emulated-card session: its numeric id, its addressing mode and its current service
 * state. getAid builds a hex application identifier from fixed prefix parts, the id and the mode,
 * using HceUtils for the hex conversion. Each of the is... queries tests the state against one or
 * two ServiceState values.
 */
package com.telmerex.mobile.sdk.hce;

import com.telmerex.mobile.sdk.channel.LibTypes;
import com.telmerex.mobile.sdk.service.AidException;
import com.telmerex.mobile.sdk.service.ServiceState;

public class HceSession {

    private long sessionId;
    private LibTypes.AddressingMode mode;
    private ServiceState state;
    /**
     * Becomes true when setState first receives a state that differs from the current one; no
     * method here resets it.
     */
    private boolean stateChanged;

    public HceSession(long sessionId, LibTypes.AddressingMode mode){

        this.sessionId = sessionId;
        this.mode      = mode;
        this.state     = ServiceState.ServiceStateInit;
        this.stateChanged = false;

    }

    /**
     * Example: sessionId 0x12345678 in MobileAppIdMode gives A000000357, 0007, 12345678, 01 and
     * 00000000 joined together, 32 hex digits in all. Only the low 32 bits of the id appear,
     * because longToBytes keeps four bytes, so 0x112345678 yields the same AID.
     */
    public String getAid() throws AidException {

        // AID = RID + PIX prefix + session id + addressing mode + session state
        final String rid = "A000000357";
        final String pix = "0007";
        final String session_id;
        final String session_state = "00000000";

        int addr = 0x00;


        // A null mode throws NullPointerException here, before the try, so it is not wrapped in
        // AidException.
        switch (mode) {
            case MobileAppIdMode:
                addr = 0x01;
                break;
            // Every mode other than MobileAppIdMode encodes as 00.
            default:
                addr = 0x00;
                break;
        }



        try {

            session_id = HceUtils.bytesToHex(HceUtils.longToBytes(sessionId));
            String aid = rid + pix
                    + session_id + HceUtils.byteToHex((byte) addr) + session_state;

            return aid;

        } catch (Exception e) {
            // Any exception from the hex conversion is wrapped, so callers handle a single checked
            // type.
            throw new AidException(e);
        }

    }

    public void setState(ServiceState state){
        // Setting the current state again leaves stateChanged as it was.
        if(this.state != state)
            this.stateChanged = true;

        this.state = state;
    }

    public ServiceState getState(){
        return this.state;
    }

    public boolean isEnabled(){
        if(state == ServiceState.ServiceStateEnabled)
            return true;

        return false;
    }

    public boolean isBusy() {

        // True in either busy state; isEnabledBusy and isDisabledBusy tell the two apart.
        if((state == ServiceState.ServiceStateDisabled_HCE_busy) ||
                (state == ServiceState.ServiceStateEnabled_HCE_busy))
            return true;

        return false;
    }

    public boolean isEnabledBusy() {

        if(state == ServiceState.ServiceStateEnabled_HCE_busy)
            return true;

        return false;
    }

    public boolean isDisabledBusy() {

        if(state == ServiceState.ServiceStateDisabled_HCE_busy)
            return true;

        return false;
    }

    public boolean isEnabledNotReady() {

        if(state == ServiceState.ServiceStateEnabled_HCE_not_ready)
            return true;

        return false;
    }

    public long getSessionId(){
        return this.sessionId;
    }

    public LibTypes.AddressingMode getMode(){
        return this.mode;
    }

}
