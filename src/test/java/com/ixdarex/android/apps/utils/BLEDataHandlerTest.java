/*
 * Pins down how BLEDataHandler judges a lock answer. The three bytes 00 01 01 grant access with
 * "Access granted". A different first or last byte, a two-byte answer or null are refused, and
 * null gives "Invalid lock answer".
 */
package com.ixdarex.android.apps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BLEDataHandlerTest {

  @Test
  public void grantedOnlyForTheAccessAnswerWithResultOne() {
    assertTrue(new BLEDataHandler(new byte[] {0x00, 0x01, 0x01}).isAccessGranted());
    assertEquals("Access granted", new BLEDataHandler(new byte[] {0x00, 0x01, 0x01}).getMessageString());
    assertFalse(new BLEDataHandler(new byte[] {0x00, 0x01, 0x00}).isAccessGranted());
    assertFalse(new BLEDataHandler(new byte[] {0x01, 0x01, 0x01}).isAccessGranted());
    assertFalse(new BLEDataHandler(new byte[] {0x00, 0x01}).isAccessGranted());
    assertFalse(new BLEDataHandler(null).isAccessGranted());
    assertEquals("Invalid lock answer", new BLEDataHandler(null).getMessageString());
  }
}
