/*
 * Checks that SdkError.fromInt maps each constant's own value back to that constant and falls back
 * to GENERAL_ERROR for codes no constant holds.
 */
package com.telmerex.mobile.sdk.api.types;

import static org.junit.Assert.assertEquals;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkErrorReason.SdkError;
import org.junit.Test;

public class TelmerexMobileSdkErrorReasonTest {

  @Test
  public void fromIntReturnsEachConstantForItsCodeAndGeneralErrorForGaps() {
    for (SdkError error : SdkError.values()) {
      assertEquals(error, SdkError.fromInt(error.getValue()));
    }
    // 3 and -1 serve here as values that no constant holds.
    assertEquals(SdkError.GENERAL_ERROR, SdkError.fromInt(3));
    assertEquals(SdkError.GENERAL_ERROR, SdkError.fromInt(-1));
  }
}
