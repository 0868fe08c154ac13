package com.telmerex.mobile.sdk.service;

/**
 * States of an HceService. The _HCE_busy states hold a change deferred while a reader is
 * connected, ServiceStateEnabled_HCE_not_ready an enable deferred while NFC is off.
 */
public enum ServiceState {
    ServiceStateInit,
    ServiceStateAdded,
    ServiceStateEnabled,
    ServiceStateEnabled_HCE_busy,
    ServiceStateEnabled_HCE_not_ready,
    ServiceStateDisabled,
    ServiceStateDisabled_HCE_busy
}
