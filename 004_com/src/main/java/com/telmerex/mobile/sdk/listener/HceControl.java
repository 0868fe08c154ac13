package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.model.CallbackException;
import com.telmerex.mobile.sdk.model.SdkStatus2;

public interface HceControl {
    void start() throws CallbackException;

    void setStateMessage(SdkStatus2 msgType, String errMessage);

    void setStateFlag(SdkStatus2 msgType, boolean state);

    void updateStateMessage(SdkStatus2 msgType, String errMessage) throws CallbackException;

    void clearState(SdkStatus2 msgType);

    void resetState(SdkStatus2 msgType);

    void setActive(boolean active);

}
