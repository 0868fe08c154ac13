package com.telmerex.mobile.sdk.service;

import com.telmerex.mobile.sdk.plugin.AddressingMode2;

public class HceService {
    private long entityId;

    private AddressingMode2 mode;

    private ServiceState state;
    /**
     * Only ever set to true by this class, on a real transition. Nothing here clears it.
     */
    private boolean stateChanged;

    /**
     * Creates a new HCE Service in its initial state.
     * @param entityIdParam EntityId of this HCE Service
     * @param addressingModeParam Addressing mode of this HCE Service
     */
    public HceService(long entityIdParam, AddressingMode2 addressingModeParam) {
        entityId = entityIdParam;
        mode = addressingModeParam;
        state = ServiceState.ServiceStateInit;
        stateChanged = false;
    }

    /**
     * Builds a 32-digit hex AID: rid, pix, the low 4 bytes of entityId as 8 digits, one mode byte,
     * then ext. Example: entityId 0x1234 in MobileAppIdMode puts 0000123401 between pix and ext.
     */
    public String getAid() throws AidException {

        String rid = "A000000357";
        String pix = "0007";
        String ext = "00000000";
        byte modeByte = (byte)0;

        // Only MobileAppIdMode gives 01. Every other mode gives 00.
        switch(mode) {
            case MobileAppIdMode:
                modeByte = (byte)1;
                break;
            default:
                modeByte = (byte)0;
                break;
        }

        try {
            // Bits of entityId above the low 32 are dropped, so different entity ids can produce
            // the same AID.
            rid = rid + pix + ByteUtil.toHex(ByteUtil.toBytes(entityId)) + ByteUtil.toHex(modeByte) + ext;
        } catch (Exception ex) {
            throw new AidException(ex);
        }

        return rid;
    }

    /**
     * Set HceService State.
     * @param state New state; a different state marks the service as changed
     */
    public void setState(ServiceState state) {
        // Setting the same state again leaves stateChanged untouched.
        if (this.state != state) {
            stateChanged = true;
        }
        this.state = state;
    }

    /**
     * Get current HCE Service state.
     * @return Current HCE Service state
     */
    public ServiceState getState() {
        return state;
    }

    /**
     * Indicates if this Service is currently enabled.
     * @return True, if the state is ServiceStateEnabled.
     */
    public boolean isEnabled() {
        if (state == ServiceState.ServiceStateEnabled) {
            return true;
        }
        return false;
    }

    /**
     * Indicates if this Service is in one of the busy states.
     * @return True, if the state is ServiceStateDisabled_HCE_busy or ServiceStateEnabled_HCE_busy.
     */
    public boolean isBusy() {
        if (state == ServiceState.ServiceStateDisabled_HCE_busy || state == ServiceState.ServiceStateEnabled_HCE_busy) {
            return true;
        }
        return false;
    }

    /**
     * Indicates if this Service is enabled while busy.
     * @return True, if the state is ServiceStateEnabled_HCE_busy.
     */
    public boolean isEnabledBusy() {
        if (state == ServiceState.ServiceStateEnabled_HCE_busy) {
            return true;
        }
        return false;
    }

    /**
     * Indicates if this Service is disabled while busy.
     * @return True, if the state is ServiceStateDisabled_HCE_busy.
     */
    public boolean isDisabledBusy() {
        if (state == ServiceState.ServiceStateDisabled_HCE_busy) {
            return true;
        }
        return false;
    }

    /**
     * Indicates if this Service is enabled but not yet ready.
     * @return True, if the state is ServiceStateEnabled_HCE_not_ready.
     */
    public boolean isEnabledNotReady() {
        if (state == ServiceState.ServiceStateEnabled_HCE_not_ready) {
            return true;
        }
        return false;
    }

    /**
     * Get EntityId of this HCE Service.
     * For addressing mode of this HCE Service see method getMode()
     * @return Entity-ID of this HCE Service.
     */
    public long getEntityId() {
        return entityId;
    }

    /**
     * Get initial Addressing mode of this HceService.
     * See method getEntityId() for the ID of the Entity.
     * @return HCE Service addressing mode: project ID vs. mobile app ID.
     */
    public AddressingMode2 getMode() {
        return mode;
    }

}
