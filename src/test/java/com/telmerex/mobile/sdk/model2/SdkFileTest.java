/*
 * Checks how SdkFile maps backend file states. Each ApiFileStatus value is parsed from a
 * DataPackage into the matching FileState and keeps its project and file id. It must also survive
 * a round trip through SdkFile's JSON storage and map back to the same backend state in
 * toFileMetadata. A stored state of unknown cannot be converted for the backend.
 */
package com.telmerex.mobile.sdk.model2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.telmerex.mobile.sdk.json.ApiFileStatus;
import com.telmerex.mobile.sdk.json.DataPackage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkFileTest {

    private static final byte[] FILE_ID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    /**
     * Builds the smallest backend JSON that DataPackage parses: project 77, the 12-byte id and the
     * given state.
     */
    private static SdkFile fromBackend(String fileStateSdk) throws Exception {
        JSONObject json = new JSONObject()
                .put("projectId", 77L)
                .put("fileId", Base64.encodeToString(FILE_ID, Base64.NO_WRAP))
                .put("fileStateSdk", fileStateSdk)
                .put("metaUpdate", false);
        return SdkFile.fromDataPackage(DataPackage.fromJson(json));
    }

    @Test
    public void backendStatesMapToFileStatesAndBackThroughStorage() throws Exception {
        // Matched by index to the order of ApiFileStatus.values(), so reordering or adding enum
        // constants breaks this test.
        FileState[] expected = {FileState.available, FileState.deploy_in_progress, FileState.deployed,
                FileState.remove_in_progress, FileState.removed, FileState.request_add,
                FileState.request_remove, FileState.rejected};
        ApiFileStatus[] states = ApiFileStatus.values();
        for (int i = 0; i < states.length; i++) {
            SdkFile file = fromBackend(states[i].getValue());
            assertEquals(expected[i], file.getStatus());
            assertEquals(77L, file.getFileId().getProjectId());
            assertArrayEquals(FILE_ID, file.getFileId().getFileId());

            // Storage round trip: toJson and then fromJson must keep the mapped state.
            SdkFile stored = SdkFile.fromJson(1, file.getLabel(), SdkFile.toJson(file));
            assertEquals(expected[i], stored.getStatus());
            assertEquals(states[i], SdkFile.toFileMetadata(stored).getState());
        }
    }

    @Test
    public void unknownStateCannotBeSentToBackend() throws Exception {
        // Replaces the stored status of a deployed file with "unknown" to produce
        // FileState.unknown.
        JSONObject json = SdkFile.toJson(fromBackend("deployed")).put("fileStatus", "unknown");
        SdkFile file = SdkFile.fromJson(1, "", json);
        assertEquals(FileState.unknown, file.getStatus());
        try {
            // Converting an unknown state for the backend must throw SdkFileException.
            SdkFile.toFileMetadata(file);
            fail();
        } catch (SdkFileException expected) {
        }
    }
}
