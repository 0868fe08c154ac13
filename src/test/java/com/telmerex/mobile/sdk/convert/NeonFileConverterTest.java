package com.telmerex.mobile.sdk.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.files.FileException;
import com.telmerex.mobile.sdk.model2.SdkFile;
import java.util.Arrays;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NeonFileConverterTest {

  private static SdkFile file(String state, String id, String meta) throws Exception {
    return SdkFile.fromJson(1, "f", new JSONObject("{\"storageVersion\":1,\"fileStatus\":\"" + state + "\","
        + "\"fileType\":0,\"fileVersion\":0,\"RFU0\":0,\"RFU1\":0,\"RFU2\":0,\"RFU3\":0," + id + ","
        + "\"metadataVersion\":1,\"metadata\":{\"meta\":[" + meta + "]},\"missingSeData\":false,\"fileValid\":true}"));
  }

  @Test
  public void deployedFileWithBothRfFlags() throws Exception {
    TelmerexNeonFile neonFile = NeonFileConverter.toNeonFile(file("deployed",
        "\"fileId\":{\"projectId\":7,\"fileId\":\"AQIDBAUGBwgJCgsM\"}",
        "{\"systemParamName\":\"displayName\",\"value\":{\"stringValue\":\"Room 101\"}},"
            + "{\"systemParamName\":\"rfInterfaceBleEnabled\",\"value\":{\"longValue\":1}},"
            + "{\"systemParamName\":\"rfInterfaceHceEnabled\",\"value\":{\"longValue\":1}},"
            + "{\"customParamName\":\"floor\",\"value\":{\"stringValue\":\"1\"}}"));
    assertEquals(TelmerexNeonFileState.DEPLOYED, neonFile.getFileState());
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, neonFile.getFileId());
    assertEquals(7, neonFile.getLcProjectId());
    assertEquals("Room 101", neonFile.getDisplayName());
    assertEquals(Arrays.asList(RfInterface.BLE_PERIPHERAL, RfInterface.BLE_CENTRAL, RfInterface.NFC_HCE),
        neonFile.getActiveRfInterfaces());
    assertEquals("1", neonFile.getMetaDataStringValue("floor"));
  }

  @Test
  public void availableDefinitionKeepsItsProjectAndNoRfFlagsGiveNoInterfaces() throws Exception {
    TelmerexNeonFile neonFile = NeonFileConverter.toNeonFile(file("available",
        "\"fileDefinitionId\":{\"projectId\":9,\"fileDefinitionName\":\"guest\"}",
        "{\"systemParamName\":\"rfInterfaceBleEnabled\",\"value\":{\"longValue\":0}}"));
    assertEquals(TelmerexNeonFileState.AVAILABLE, neonFile.getFileState());
    assertEquals("guest", neonFile.getFileDefinitionName());
    assertEquals(9, neonFile.getLcProjectId());
    assertEquals(Collections.emptyList(), neonFile.getActiveRfInterfaces());
  }

  @Test
  public void unknownStateFails() throws Exception {
    SdkFile unknown = file("unknown", "\"fileId\":{\"projectId\":7,\"fileId\":\"AQIDBAUGBwgJCgsM\"}", "");
    try {
      NeonFileConverter.toNeonFile(unknown);
      fail();
    } catch (Exception e) {
      assertTrue(e instanceof FileException);
    }
  }
}
