package com.telmerex.mobile.sdk.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkErrorReason;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.core.ErrorCode;
import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import org.junit.Test;

public class ErrorMapperTest {

  private static TelmerexMobileSdkStatus map(SdkStatus2.StatusCode code, int reason) {
    return ErrorMapper.toStatus(TelmerexMobileSdkError.SYNCHRONIZE_FAILED,
        new SdkStatus2(code, new ErrorReason(reason, "why")));
  }

  @Test
  public void okStatusIsSuccess() {
    TelmerexMobileSdkStatus status = ErrorMapper.toStatus(TelmerexMobileSdkError.OK,
        new SdkStatus2(SdkStatus2.StatusCode.OK, new ErrorReason(0, "ok")));
    assertTrue(status.isSuccess());
    assertEquals(TelmerexMobileSdkErrorReason.Type.OK, status.getReason().getReasonType());
  }

  @Test
  public void coreAndPluginCodesMapToSdkErrors() {
    TelmerexMobileSdkStatus status = map(SdkStatus2.StatusCode.CORE_ERROR, ErrorCode.WRONG_FILE_STATE.getCode());
    assertFalse(status.isSuccess());
    assertEquals(TelmerexMobileSdkError.SYNCHRONIZE_FAILED, status.getError());
    assertEquals(TelmerexMobileSdkErrorReason.Type.SDK_ERROR, status.getReason().getReasonType());
    assertEquals(TelmerexMobileSdkErrorReason.SdkError.FILE_IN_WRONG_STATE, status.getReason().getSdkErrorCode());
    assertEquals("why", status.getReason().getErrorDescription());

    assertEquals(TelmerexMobileSdkErrorReason.SdkError.RF_INTERFACE_NOT_HW_ENABLED,
        map(SdkStatus2.StatusCode.CORE_ERROR, ErrorCode.INTERFACE_NOT_HW_ENABLED.getCode()).getReason().getSdkErrorCode());
    assertEquals(TelmerexMobileSdkErrorReason.SdkError.RF_INTERFACE_OVERLOAD,
        map(SdkStatus2.StatusCode.PLUGIN_ERROR, 0x0C).getReason().getSdkErrorCode());
  }

  @Test
  public void backendAndHttpErrorsKeepTheirRawCode() {
    TelmerexMobileSdkStatus status = map(SdkStatus2.StatusCode.BACKEND_REMOTE_ERROR, 29001);
    assertEquals(TelmerexMobileSdkErrorReason.Type.BACKEND_ERROR, status.getReason().getReasonType());
    assertEquals(29001, status.getReason().getErrorCode());
    assertEquals(TelmerexMobileSdkErrorReason.SdkError.GENERAL_ERROR, status.getReason().getSdkErrorCode());
    assertEquals(401, map(SdkStatus2.StatusCode.BACKEND_HTTP_ERROR, 401).getReason().getErrorCode());
  }

  @Test
  public void otherThrowableBecomesGeneralErrorWithItsMessage() {
    TelmerexMobileSdkStatus status = ErrorMapper.toStatusFromThrowable(TelmerexMobileSdkError.GENERAL_ERROR,
        new IllegalStateException("boom"));
    assertEquals(TelmerexMobileSdkErrorReason.SdkError.GENERAL_ERROR, status.getReason().getSdkErrorCode());
    assertEquals("boom", status.getReason().getErrorDescription());
  }
}
