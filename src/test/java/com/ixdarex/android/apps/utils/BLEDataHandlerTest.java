package com.ixdarex.android.apps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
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

  @Test
  public void messageTextFollowsTheResult() {
    byte[] text = "Key expired".getBytes(StandardCharsets.UTF_8);
    byte[] answer = new byte[3 + text.length];
    answer[1] = 0x01;
    answer[2] = 0x02;
    System.arraycopy(text, 0, answer, 3, text.length);
    BLEDataHandler handler = new BLEDataHandler(answer);
    assertFalse(handler.isAccessGranted());
    assertEquals("Key expired", handler.getMessageString());
  }
}
