/*
 * Writes client-supplied data into the selected file (command code 8) once the connection holds
 * write access. The request carries an offset, a length and encrypted data. The data is decrypted
 * and the request MAC verified; the target file is taken from the operation pushed by an earlier
 * info request and checked with isAccessValid and checkFileRange. The write then runs while the RF
 * state manager is held through acquire. Afterwards the listener is told the file, its linked id,
 * the device and the written range, and a fixed-size reply with a response MAC is returned.
 */
package com.telmerex.mobile.sdk.channel2;

import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.secureelement.CommandListener;
import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.apdu.CommandHandler.ReaderState;
import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.filestore.FileAccessException;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.filestore.StoredFile;
import com.telmerex.mobile.sdk.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class WriteEncryptedCommand extends CommandValidator {

   @SuppressWarnings("Duplicates")
   public byte[] writeEncrypted(byte[] request, FileObjectManager fileManager, RfStateManager rfStateManager,
                                CommandListener commandListener, ConnectionContext context) throws ApduException {
      byte status = (byte) 0x00;
      int requestSize = request[0] & 0xFF;
      int minimumRequestSize = 30;
      int maximumRequestSize = 238;
      ByteArrayOutputStream response = new ByteArrayOutputStream(10);

      try {
         // The declared size must lie between 30 and 238.
         checkRangeAndLength(minimumRequestSize, maximumRequestSize, requestSize, request.length);

         ReaderState fileState = context.getState();
         // Only read-write and write-only authentication allow writing; read-only authentication
         // falls through to the completed check and then to code 4.
         if (fileState == ReaderState.eLC_State_file_rw_authenticated ||
               fileState == ReaderState.eLC_State_file_wo_authenticated) {
            // write access granted
         } else if (context.isCompleted()) {
            throw new ApduException((byte) -128);
         } else {
            throw new ApduException((byte) 4);
         }

         // offset in bytes 2..5, length in byte 6, data from byte 7
         byte[] offsetBytes = Arrays.copyOfRange(request, 2, 6);
         int offset = ByteUtils.bytesToInt(offsetBytes);

         int length = request[6] & 0xFF;

         // The length is the size of the encrypted data and must equal the declared size minus 14:
         // a declared size of 46 gives 32 bytes of data starting at byte 7.
         if (length > 224 || length < 16) {
            throw new ApduException((byte) 3);
         }
         checkEqual(length, requestSize - 14);

         byte[] data = new byte[length];
         System.arraycopy(request, 7, data, 0, length);
         // Decryption runs before verifyMac, which checks the original request bytes.
         data = context.getService().decrypt(data);

         if (!verifyMac(context.getService(), request)) {
            throw new ApduException((byte) 1);
         }

         context.touch();

         ShtFilename requestFileId = context.peekOperation();
         StoredFile file;
         if (requestFileId == null) {
            throw new ApduException((byte) 1);
         }

         try {
            file = fileManager.loadFileCached(requestFileId, false);
         } catch (FileAccessException e) {
            throw new ApduException((byte) 1);
         }
         if (!isAccessValid(file, rfStateManager)) {
            throw new ApduException((byte) 1);
         }

         checkFileRange(length, offset, file.getPhysicalDataSize());

         // If the RF state manager cannot be acquired, the write is refused with code 1.
         boolean available = rfStateManager.acquire();
         if (!available) {
            throw new ApduException((byte) 1);
         }

         fileManager.writeBlock(file, offset, data);

         // The length passed on is the one from the request, not the size of the decrypted data.
         if (commandListener != null) {
            commandListener.notifyTransferEnd(file.getFileId(), file.getLinkedFileId(), file.isIdMatching(), context.getDeviceType(), context.getUuid(), offset, length);
         }

         // The success frame is length 10, command 8, the status, then the response MAC.
         response.write(10);
         response.write(8);
         response.write(status);
         response.write(computeResponseMac(context.getService(), response));

         rfStateManager.release();

         return response.toByteArray();
      } catch (Exception e) {
         byte errCode = 1;
         if (e instanceof ApduException) {
            ApduException ae = (ApduException) e;
            errCode = ae.getCode();
         }

         // The error path also calls release before building the frame of length 2, command 8 and
         // the error code.
         rfStateManager.release();

         response.write(2);
         response.write(8);
         response.write(errCode);
         ApduException ae = new ApduException((byte) 8, errCode, response.toByteArray());
         throw ae;
      }
   }
}
