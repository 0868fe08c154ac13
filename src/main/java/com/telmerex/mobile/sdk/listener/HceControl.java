/*
 * Declares callbacks that report registration outcomes, each carrying an SdkStatus2, plus start
 * and setActive; only start and onRegisterDone may throw CallbackException, so an implementer can
 * raise it from no other method.
 */
package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.model.CallbackException;
import com.telmerex.mobile.sdk.model.SdkStatus2;

public interface HceControl {
    void start() throws CallbackException;

    void onInitiateRegistrationDone(SdkStatus2 status, String mobileAppInstanceId);

    void onInitiateRegistrationFailed(SdkStatus2 status, boolean requestEnded);

    void onRegisterDone(SdkStatus2 status, String deviceId) throws CallbackException;

    void onRegisterFailed(SdkStatus2 status);

    void onUnregisterDone(SdkStatus2 status);

    void setActive(boolean active);

}
