/*
 * Dispatches JSON requests from the LC caller to deploy, write, read and delete actions on a
 * CardStore, and keeps the shared SessionState's file entries in step with deploys and deletes.
 * handleOperation checks the API version and the caller, then routes by the "operation" string.
 * Each action catches its own failures and turns them into a status reply via JsonResponses.
 * Lengths and offsets work in 16-byte pages and are checked against the stored length rounded up
 * to a page. A non-empty "precondition" hex value must match the stored one before a change is
 * made.
 */
package com.telmerex.mobile.sdk.bridge.operation;

import com.telmerex.mobile.sdk.util.ByteUtils;
import com.telmerex.mobile.sdk.core.EncodingException;
import com.telmerex.mobile.sdk.bridge.core.store.CardStore;
import com.telmerex.mobile.sdk.bridge.core.store.FileEntry;
import com.telmerex.mobile.sdk.bridge.core.store.FileNotFoundException;
import com.telmerex.mobile.sdk.bridge.core.store.StorageException;
import com.telmerex.mobile.sdk.common.plugin.types.ResultCode;
import com.telmerex.mobile.sdk.model3.ConfigParseException;
import com.telmerex.mobile.sdk.model3.FileId;

import org.json.JSONException;
import org.json.JSONObject;

public class OperationHandler {

    /* member */
    private CardStore cardStore;
    /**
     * Shared session data; this class adds a file state on a file's first deploy and removes it on
     * delete.
     */
    private SessionState sessionState;

    /* constructor */
    public OperationHandler(CardStore cardStore, SessionState sessionState) {
        this.cardStore = cardStore;
        this.sessionState = sessionState;
    }

    /* handler */
    public JSONObject handleOperation(JSONObject jrequest) {

        // Kept outside the try so that error replies can still name the operation, falling back to
        // this text if reading the request fails first.
        String operation = "Unknown Operation";
        JSONObject result;

        try {
            operation = jrequest.optString("operation");
            String caller = jrequest.optString("caller");
            // optLong yields 0 when the field is absent, so a request without apiVersion fails the
            // version check.
            long apiVersion = jrequest.optLong("apiVersion");

            if (apiVersion != 2) {
                // Checks run in this order: API version, then caller, then operation. The
                // wrong-version reply carries the session precondition as hex in its info field.
                throw new OperationException(ResultCode.WRONG_API_VERSION.getCode(), "Wrong API version", ByteUtils.toHex(sessionState.getPrecondition()));
            }

            // Only requests whose caller string equals the name of CallerType.LC are accepted.
            if (caller == null || !caller.equals(CallerType.LC.name())) {
                throw new OperationException(ResultCode.INVALID_PARAMETER.getCode(), "Invalid Parameter", "Invalid Caller ");
            }

            if (operation == null) {
                throw new OperationException(ResultCode.INVALID_PARAMETER.getCode(), "Invalid Parameter", "Invalid Operation");
            }

            switch (operation) {
                case "LC_DEPLOY":
                    result = deploy(jrequest);
                    break;
                case "LC_WRITE":
                    result = write(jrequest);
                    break;
                case "LC_READ":
                    result = read(jrequest);
                    break;
                case "LC_DELETE":
                    result = delete(jrequest);
                    break;
                default: // UNDEFINED
                    // An unknown operation gets an UNKNOWN_OPERATION status reply rather than an
                    // exception.
                    result = JsonResponses.buildStatusWithCode(operation, ResultCode.UNKNOWN_OPERATION.getCode(), "Unknown Operation", "operation not defined: " + operation);
                    break;
            }
        } catch (OperationException jse) {
            // OperationException codes and texts are passed through unchanged; any other exception
            // becomes GENERAL_ERROR with its message as info.
            result = JsonResponses.buildStatusWithCode(operation, jse.getCode(), jse.getDescription(), jse.getInfo());
        } catch (Exception ex) {
            result = JsonResponses.buildStatusWithCode(operation, ResultCode.GENERAL_ERROR.getCode(), "General Error", ex.getLocalizedMessage());
        }

        return result;
    }

    /* operations */

    public JSONObject deploy(JSONObject jrequest) {

        JSONObject result;
        String op = "LC_DEPLOY";
        String currentFileName = "";

        try {
            FileEntry fileEntry;
            try {
                // The whole request is parsed into a FileEntry, and a StorageException from
                // parsing is reported as INVALID_PARAMETER.
                fileEntry = cardStore.parseFileEntry(jrequest);
            } catch (StorageException sex) {
                throw new OperationException(ResultCode.INVALID_PARAMETER.getCode(), "Invalid Parameter", sex.getLocalizedMessage());
            }
            FileId fileName = fileEntry.getFileId();
            // Stored so that the file-not-found reply below can name the file.
            currentFileName = fileName.toString();

            // The declared data length must be a multiple of 16, so 48 passes and 40 is rejected.
            // The JSONException is caught below and returned as INVALID_PARAMETER.
            if (fileEntry.getDataLength() % 16 != 0) {
                throw new JSONException("dataLength is not page aligned");
            }

            byte[] assertPrecond = ByteUtils.fromHex(jrequest.optString("precondition"));

            // With a precondition, deploy only overwrites an existing file whose stored
            // precondition matches. A missing file gives code 100 and a mismatch gives 103, and
            // nothing is saved in either case.
            if (assertPrecond.length > 0) {
                if (cardStore.fileExists(fileName)) {
                    if (cardStore.checkPrecondition(fileName, assertPrecond)) {
                        cardStore.saveFile(fileEntry);
                    } else {
                        throw new OperationException(103 /* Wrong Precondition */, "Wrong Precondition", "");
                    }
                } else {
                    throw new OperationException(100 /* File not found */, "File not found", currentFileName);
                }
            } else {
                // no precondition given: save the file
                cardStore.saveFile(fileEntry);
            }

            // A file state is added only for a file the session does not know yet, marked inactive
            // and flagged as an update; an existing state is left as it is.
            if (sessionState.getFileState(fileName) == null) {
                sessionState.putFileState(fileName, false, false, false, true); // set file state
            }

            result = JsonResponses.buildDefaultStatus(op);

            // The precondition is read back after saving so that the reply reflects the stored
            // file.
            byte[] precond = cardStore.getPrecondition(fileName);
            // always return a precondition
            result.put("precondition", ByteUtils.toHex(precond));

        } catch (FileNotFoundException fnf) {
            result = JsonResponses.buildStatusWithCode(op, 100 /* Code for File not available */, "File not found", fnf.getLocalizedMessage());
        } catch (JSONException jse) {
            result = JsonResponses.buildStatusWithCode(op, ResultCode.INVALID_PARAMETER.getCode(), "Invalid Parameter", jse.getLocalizedMessage());
        } catch (OperationException jse) {
            result = JsonResponses.buildStatusWithCode(op, jse.getCode(), jse.getDescription(), jse.getInfo());
        } catch (Exception ex) {
            result = JsonResponses.buildStatusWithCode(op, ResultCode.GENERAL_ERROR.getCode(), "General Error", ex.getLocalizedMessage());
        }

        return result;
    }

    public JSONObject write(JSONObject jrequest) {

        JSONObject result;
        String op = "LC_WRITE";

        try {
            // fileName, data and dataOffset are read with get methods, so a missing field throws
            // JSONException and yields INVALID_PARAMETER.
            JSONObject jfileName = jrequest.getJSONObject("fileName");
            FileId fileName = FileId.fromJson(jfileName);
            String currentFileName = fileName.toString();

            byte[] data = ByteUtils.fromHex(jrequest.getString("data"));

            byte[] assertPrecond = ByteUtils.fromHex(jrequest.optString("precondition"));

            int dataLength = 0;
            if (data != null) {
                dataLength = data.length;
            } else {
                throw new JSONException("no data to write");
            }

            if (dataLength % 16 != 0) {
                throw new JSONException("dataLength is not page aligned");
            }

            int dataOffset = jrequest.getInt("dataOffset");

            if (dataOffset % 16 != 0) {
                throw new JSONException("dataOffset is not page aligned");
            }

            long fileLength = cardStore.getFileLength(fileName);

            // Rounds the stored length up to a whole 16-byte page: a fileLength of 20 gives (20 +
            // 15) & ~15 = 32.
            long alignedFileLength = (fileLength + 0xf) & ~0xfL;
            // The write must fit inside the rounded length. With 32 and 16 bytes of data, offsets
            // 0 and 16 pass and offset 32 fails; a negative offset always fails.
            if ((dataOffset < 0) || (dataOffset > (alignedFileLength - dataLength))) {
                throw new JSONException("dataOffset out of range");
            }

            // The precondition is checked only after the range checks and only when one was sent;
            // an empty precondition skips the check.
            if (assertPrecond != null && assertPrecond.length > 0 && !cardStore.checkPrecondition(fileName, assertPrecond)) {
                throw new OperationException(103 /* Wrong Precondition */, "Wrong Precondition", currentFileName);
            }

            // Data is written only after every check has passed, so a rejected request leaves the
            // file untouched.
            cardStore.writeData(fileName, dataOffset, data);

            result = JsonResponses.buildDefaultStatus(op);

            byte[] precond = cardStore.getPrecondition(fileName);   // always return the precondition

            result.put("precondition", ByteUtils.toHex(precond));

        } catch (EncodingException | ConfigParseException | JSONException jex) {
            // Parse and encoding errors map to INVALID_PARAMETER, a missing file to code 100, and
            // other storage errors to code 102.
            result = JsonResponses.buildStatusWithCode(op, ResultCode.INVALID_PARAMETER.getCode(), "Invalid Parameter", jex.getLocalizedMessage());
        } catch (FileNotFoundException fnf) {
            result = JsonResponses.buildStatusWithCode(op, 100, "File not found", fnf.getLocalizedMessage());
        } catch (StorageException fse) {
            result = JsonResponses.buildStatusWithCode(op, 102, "Error while saving file data", fse.getLocalizedMessage());
        } catch (OperationException fse) {
            result = JsonResponses.buildStatusWithCode(op, fse.getCode(), fse.getDescription(), fse.getInfo());
        } catch (Exception ex) {
            result = JsonResponses.buildStatusWithCode(op, ResultCode.GENERAL_ERROR.getCode(), "General Error", ex.getLocalizedMessage());
        }

        return result;
    }

    public JSONObject read(JSONObject jrequest) {

        JSONObject result;
        String op = "LC_READ";

        try {
            JSONObject jfileName = jrequest.getJSONObject("fileName");
            FileId fileName = FileId.fromJson(jfileName);

            int dataLength = jrequest.getInt("dataLength");

            // dataLength must be positive and page aligned, so a zero or negative length is
            // rejected here.
            if ((dataLength > Integer.MAX_VALUE) || (dataLength <= 0)) {
                throw new JSONException("dataLength out of range");
            }

            if (dataLength % 16 != 0) {
                throw new JSONException("dataLength is not page aligned");
            }

            int dataOffset = jrequest.getInt("dataOffset");

            if (dataOffset % 16 != 0) {
                throw new JSONException("dataOffset is not page aligned");
            }

            long fileLength = cardStore.getFileLength(fileName);
            long alignedFileLength = (fileLength + 0xf) & ~0xfL;

            // This is the same bound as in write: for a 20-byte file rounded to 32, reading 32
            // bytes is allowed only at offset 0.
            if ((dataOffset < 0) || (dataOffset > (alignedFileLength - dataLength))) {
                throw new JSONException("dataOffset out of range");
            }

            // Read checks no precondition. The reply bundles the file's type, RF interfaces,
            // derive info, key hashes, the requested data slice and the current precondition.
            result = JsonResponses.buildReadResponse(fileName, cardStore.getFileType(fileName), cardStore.getRfInterfaces(fileName), cardStore.getKeyDeriveInfo(fileName), cardStore.getKeyK2ROHash(fileName), cardStore.getKeyK2RWHash(fileName), cardStore
                    .getKeyK2WOHash(fileName), cardStore.getKeyK2EHash(fileName), cardStore.readData(fileName, dataOffset, dataLength), cardStore.getPrecondition(fileName));

        } catch (FileNotFoundException fnf) {
            result = JsonResponses.buildStatusWithCode(op, 100 /* Code for File not available */, "File not found", fnf.getLocalizedMessage());
        } catch (StorageException fse) {
            // In read, storage errors other than file not found are reported as GENERAL_ERROR,
            // unlike the code 102 used by write.
            result = JsonResponses.buildStatusWithCode(op, ResultCode.GENERAL_ERROR.getCode(), "General Error", fse.getLocalizedMessage());
        } catch (JSONException jex) {
            result = JsonResponses.buildStatusWithCode(op, ResultCode.INVALID_PARAMETER.getCode(), "Invalid Parameter", jex.getLocalizedMessage());
        } catch (Exception ex) {
            result = JsonResponses.buildStatusWithCode(op, ResultCode.GENERAL_ERROR.getCode(), "General Error", ex.getLocalizedMessage());
        }

        return result;
    }

    public JSONObject delete(JSONObject jrequest) {

        JSONObject result;
        String op = "LC_DELETE";
        String currentFileName = "";

        try {
            JSONObject jfileName = jrequest.getJSONObject("fileName");
            FileId fileName = FileId.fromJson(jfileName);
            currentFileName = fileName.toString();

            byte[] assertPrecond = ByteUtils.fromHex(jrequest.optString("precondition"));

            // if precondition given : validate
            // if precondition given and wrong one : return error (<- delete is not executed)
            // if precondition not given : delete (<- no check for existing)

            if (assertPrecond.length > 0 && !cardStore.checkPrecondition(fileName, assertPrecond)) {
                throw new OperationException(103 /* Wrong Precondition */, "Wrong Precondition", currentFileName);
            } else {
                // If deleteFile throws FileNotFoundException, sync and the removal of the session
                // state are skipped and code 100 is returned.
                cardStore.deleteFile(fileName);
                cardStore.sync();
                // The session state is dropped only after the store has been synced.
                sessionState.removeFileState(fileName); // remove file state
            }

            result = JsonResponses.buildDefaultStatus(op);

        } catch (FileNotFoundException fnf) {
            result = JsonResponses.buildStatusWithCode(op, 100 /* Code for File not found */, "File not found", fnf.getLocalizedMessage());
        } catch (JSONException | ConfigParseException jex) {
            result = JsonResponses.buildStatusWithCode(op, ResultCode.INVALID_PARAMETER.getCode(), "Invalid Parameter", jex.getLocalizedMessage());
        } catch (OperationException jse) {
            result = JsonResponses.buildStatusWithCode(op, jse.getCode(), jse.getDescription(), jse.getInfo());
        } catch (Exception ex) {
            result = JsonResponses.buildStatusWithCode(op, ResultCode.GENERAL_ERROR.getCode(), "General Error", ex.getLocalizedMessage());
        }

        return result;
    }
}
