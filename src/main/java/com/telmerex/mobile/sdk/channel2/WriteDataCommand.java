/*
 * Returns an encrypted block of the selected file (command code 10) in reply to an authenticated,
 * MAC-checked request that gives a byte offset and a length. The file comes from the operation
 * pushed by an earlier info request, not from this request, and must pass isAccessValid against
 * the RF state. The offset and length must both be multiples of 16 and must lie within the file's
 * physical data. The block is then read through the file manager, encrypted with the context's
 * service, and sent with a response MAC.
 */
package com.telmerex.mobile.sdk.channel2;

import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.apdu.CommandHandler.ReaderState;
import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.control.RfStateManager;
import com.telmerex.mobile.sdk.filestore.FileAccessException;
import com.telmerex.mobile.sdk.filestore.FileFormatException;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.filestore.StoredFile;
import com.telmerex.mobile.sdk.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class WriteDataCommand extends CommandValidator {

   @SuppressWarnings("Duplicates")
   public byte[] writeData(byte[] request, FileObjectManager fileManager, RfStateManager rfStateManager, ConnectionContext context) throws ApduException {
      byte status = (byte) 0x00;
      int requestSize = request[0] & 0xFF;
      int requestSizeCheck = 14;
      ByteArrayOutputStream response = new ByteArrayOutputStream(201);

      try {
         // The request size is checked against 14 before the state and MAC checks.
         checkSequence(requestSizeCheck, requestSize, request.length);

         ReaderState fileState = context.getState();
         // Any of the three authenticated states allows the read; a completed connection gets code
         // -128 and every other state gets code 4.
         if (fileState == ReaderState.eLC_State_file_ro_authenticated ||
               fileState == ReaderState.eLC_State_file_rw_authenticated ||
               fileState == ReaderState.eLC_State_file_wo_authenticated) {
            if (!verifyMac(context.getService(), request)) {
               throw new ApduException((byte) 1);
            }
         } else if (context.isCompleted()) {
            throw new ApduException((byte) -128);
         } else {
            throw new ApduException((byte) 4);
         }

         context.touch();

         // The file is the one last pushed by a card, file or value info request; if nothing has
         // been selected, the request ends with code 1.
         ShtFilename requestFileId = context.peekOperation();
         if (requestFileId == null) {
            throw new ApduException((byte) 1);
         }

         StoredFile file;
         try {
            file = fileManager.loadFileCached(requestFileId, false);
         } catch (FileAccessException e) {
            throw new ApduException((byte) 1);
         }
         if (!isAccessValid(file, rfStateManager)) {
            throw new ApduException((byte) 1);
         }

         // offset in bytes 2..5, length in byte 6
         byte[] offsetBytes = Arrays.copyOfRange(request, 2, 6);
         int offset = ByteUtils.bytesToInt(offsetBytes);

         int length = request[6] & 0xFF;

         // The offset must be a non-negative multiple of 16, and the length a multiple of 16 from
         // 16 to 224; any violation ends with code 3.
         if (offset < 0 || offset % 16 != 0) {
            throw new ApduException((byte) 3);
         }
         if (length == 0) {
            throw new ApduException((byte) 3);
         }
         if (length % 16 != 0) {
            throw new ApduException((byte) 3);
         }
         if (length > 224) {
            throw new ApduException((byte) 3);
         }
         // The sum is taken as a long so a large offset cannot wrap: 0x7FFFFFF0 plus 224 would
         // turn negative as an int and slip past the check.
         if ((long) offset + length > file.getPhysicalDataSize()) {
            throw new ApduException((byte) 3);
         }

         byte[] block;
         try {
            block = fileManager.readBlock(file, offset, length);
         } catch (FileFormatException e) {
            throw new ApduException((byte) 1);
         }
         // A short read from the file manager is reported as code 1 instead of being sent.
         if (block.length != length) {
            throw new ApduException((byte) 1);
         }

         ByteArrayOutputStream paddedBlockOs = new ByteArrayOutputStream(block.length);
         paddedBlockOs.write(block);

         byte[] paddedBlock;
         int blockSize = block.length;
         if (blockSize % 16 != 0) {
            blockSize += 16 - (blockSize % 16);
            for (int i = 0; i < blockSize - block.length; i++) {
               paddedBlockOs.write(0x00);
            }
         }

         byte[] payloadData = new byte[0];
         if (paddedBlockOs.size() > 0) {
            paddedBlock = paddedBlockOs.toByteArray();
            payloadData = context.getService().encrypt(paddedBlock);
         }

         // The length byte is the block length plus 11, so a 32-byte block gives 43; the
         // block-size byte follows the status.
         response.write((byte) (block.length + 11));
         response.write(10);
         response.write(status);
         response.write(blockSize);
         response.write(payloadData);
         response.write(computeResponseMac(context.getService(), response));

         return response.toByteArray();
      } catch (Exception e) {
         byte errCode = 1;
         if (e instanceof ApduException) {
            ApduException ae = (ApduException) e;
            errCode = ae.getCode();
         }

         // The error frame is length 3, command 10, the error code, then the status byte.
         response.write(3);
         response.write(10);
         response.write(errCode);
         response.write(status);
         ApduException ae = new ApduException((byte) 10, errCode, response.toByteArray());
         throw ae;
      }
   }
}
