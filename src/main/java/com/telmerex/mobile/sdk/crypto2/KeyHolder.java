package com.telmerex.mobile.sdk.crypto2;

/**
 * Held by CryptoHelper; carries no state of its own.
 */
final class KeyHolder {
}
